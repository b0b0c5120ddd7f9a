/*
 * Success payload pairing the programmes parsed for a request with the EpgQuery that produced
 * them, so a listener can tell which channel and day a reply answers.
 */
package com.seldevel.sdk.api;

import com.seldevel.sdk.catalog.EPGProgram;

import java.util.List;

public final class EpgProgramResult {
	public List<EPGProgram> programs;
	public EpgQuery query;
	
	public EpgProgramResult(List<EPGProgram> programs, EpgQuery query) {
		this.programs = programs;
		this.query = query;
	}

}
