/*
 * Maps each property kind to the integer stored in the type column: TAG 0, META 1, INTERNAL 2.
 */
package com.seldevel.sdk.logic.database;

final class ProgramProperties{
    public enum PropertyType {
        TAG(0), META(1), INTERNAL(2);

        private int mTypeNumber;

        PropertyType(int typeNumber) {
            mTypeNumber = typeNumber;
        }

        public final int asInt() {
            return mTypeNumber;
        }
    }}
