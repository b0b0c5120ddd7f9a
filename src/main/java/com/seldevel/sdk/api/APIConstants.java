/*
 * Collects the enumerations the SDK exchanges with the server, plus a default server address. Some
 * constants carry integer codes held in a private field and read through a getter. For several of
 * these types, a static method maps a code back to a constant by scanning values() and falls back
 * to a fixed result. Other constants carry Gson @SerializedName values, so Gson writes and reads
 * them as the numeric strings given rather than their Java names. Constants without that
 * annotation travel under their declared names, so renaming one changes its wire form.
 */
package com.seldevel.sdk.api;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"UnusedDeclaration"})
public class APIConstants {
	
	//Default server root address
	 public static final String DEFAULT_DMS_ADDRESS = "http://dms.example/api.svc/";
	 
	 
	 
	 public enum PictureAspectRatio {
			SQUARE,
			WIDE,
			POSTER;
			PictureAspectRatio(){
				
			}
		}

	 public  enum MediaOrderByEnum{
		 None,
		 Added,
		 Views,
		 Rating,
		 ABC,
		 Action, 
		 Meta;
		 MediaOrderByEnum(){
			 
		 }
	 }
	 
	 public enum MediaOrderingDirections{
		 Desc,
		 Asc;
		 MediaOrderingDirections(){
			 
		 }
	 }
	 public  enum SeldevelMediaOrderBy {
			ID,
			RELATED,
			META,
			NONE,
			VOTES_COUNT,
			CREATE_DATE,
			NAME,
			START_DATE,
			LIKE_COUNTER,
			RATING,
			VIEWS,
			RANDOM;
			SeldevelMediaOrderBy(){
				
			}
		}
	 
	 
	 
	 
	 // getValue returns the stored code. Here it matches declaration order (0, 1, 2), but it is
	 // set explicitly, so reordering the constants leaves the codes unchanged.
	 public  enum FormatType {
			Catchup(0),
			StartOver(1),
			LivePause(2);

			private int mVal;
			
			FormatType(int val){
				mVal = val;
			}
			
			public final int getValue(){
				return mVal;
			}
		}

	public enum WatchListType {
		All, Watch, Purchase
	}
	
	public enum SeldevelNotificationViewStatus {
		All, Unread, Read
	}

	public enum SeldevelNotificationType {
		All, Push, Alert, Live, Pull, Email,SMS
	}
	
	public enum ItemPriceReason {
		PPVPurchased, Free, ForPurchaseSubscriptionOnly, SubscriptionPurchased, ForPurchase, UnKnown, SubscriptionPurchasedWrongCurrency, PrePaidPurchased
	}

	public enum GroupRulesBlockType {
		Allowed, Validation, AgeBlock, GeoBlock, Device, UserType, AnonymousAccessBlock
	}

	public enum BUNDLE_TYPE {
		SUBSCRIPTION, COLLECTION
	}

	public enum TransactionType {
		PPV, Subscription, Collection
	}
	
	// Codes are explicit and sparse: 0 to 7, then 20, 21 and 200. Past Gift, ordinal() no longer
	// equals the code.
	public enum SeldevelPaymentMethod{
        Unknown(0),

        CreditCard(1),

        SMS(2),

        PayPal(3),

        DebitCard(4),

        Ideal(5),

        Incaso(6),

        Gift(7),

        Visa(20),

        MasterCard(21),

        InApp(200);
        
        SeldevelPaymentMethod(int val){
        	mValue=val;
        }
        private int mValue;
        
		public final int getValue(){
			return mValue;
		}
		/**
		 * Scans values() for an exact code match. An unmatched code such as 8 or 22 returns
		 * Unknown rather than null, so any int gives a non-null result.
		 */
		static public SeldevelPaymentMethod getPurchaseMethod(int purechaseMethod){
			for (SeldevelPaymentMethod v:values()){
				if (purechaseMethod==v.getValue()){
					return v;
				}
				
			}
			
			return Unknown;
					
		}
	}
	
	public enum CutOrderBy {
		OR, AND
	}

	//////////// purchase
	
	public enum PurchaseAssetType {
		PPV(1), Subscription(2), Prepaid(3);
		private int mValue;
		
		PurchaseAssetType(int val){
			mValue=val;
		}
		
		public final int getValue(){
			return mValue;
		}
		/**
		 * Unlike getPurchaseMethod, an unmatched code such as 0 or 4 returns null, so callers must
		 * check the result before using it.
		 */
		static public PurchaseAssetType getPurchaseAssetType(int purechaseType){
			for (PurchaseAssetType v:values()){
				if (purechaseType==v.getValue())
				return v;
			}
			return null;
		}
	}

	public enum CouponStatus {	
		Valid, NotExist, AllreadyUsed, IrrelevantCode
	}
	
	
	// Gson writes HOUSEHOLD as "0" and PERSONAL as "1", and reads those strings back to the same
	// constants.
	public enum UserScope {
		@SerializedName("0")
		HOUSEHOLD,@SerializedName("1")
		PERSONAL
	}
	

	public enum AssetTypeEnum{
    	@SerializedName("1")   UNKNOWN (1), 
    	@SerializedName("2")   MEDIA (2), 
    	@SerializedName("4")  PROGRAM(4); 
    	private int mIntValue;
    	AssetTypeEnum(int i){ mIntValue = i; };
    	public final int getIntValue(){return mIntValue;}
    	/**
    	 * Matches one code exactly and maps anything else, for example 3, to UNKNOWN.
    	 */
    	static public AssetTypeEnum fromIntValue(int i){for (AssetTypeEnum op: values()){  if (i == op.getIntValue()) return op; }  return UNKNOWN;} 
     }
    
    public enum SocialUserActionEnum{
    	                    @SerializedName("1")  UNKNOWN (1), 
    	                    @SerializedName("2")  LIKE (2), 
    	                    @SerializedName("4") UNLIKE(4), 
    	                    @SerializedName("8") SHARE(8),
						@SerializedName("16") POST(16),
        				@SerializedName("32") WATCHES(32),
                        @SerializedName("64")  WANTS_TO_WATCH (64),
        				@SerializedName("128") RATES(128),
        				@SerializedName("256") FOLLOWS(256),
        				@SerializedName("512") UNFOLLOW(512);
    
    private int mIntValue;
SocialUserActionEnum(int i){mIntValue = i;};
    public final int getIntValue(){return mIntValue;}
    /**
     * Matches a single code exactly. A combined value such as 6 (the LIKE and UNLIKE bits) is not
     * split and returns UNKNOWN.
     */
    static public SocialUserActionEnum fromIntValue(int i){for (SocialUserActionEnum op: values()){ if (i == op.getIntValue()) return op;} return UNKNOWN;} 
 }
    
     public enum SocialPlatformsEnum{
    	 @SerializedName("0") UNKNOWN,
    	 @SerializedName("1") FACEBOOK,
    	 @SerializedName("2") GOOGLE
     }
    
    public enum SocialPrivacyEnum{
    		UNKNOWN,
    		EVERYONE,
    		ALL_FRIENDS, 
    		FRIENDS_OF_FRIENDS,
    		SELF,
    		CUSTOM
    }
   
    public enum SocialUserActionPrivacyPolicyEnum{
		UNKNOWN,
		ALLOW,
		DONT_ALLOW
	}
    
    
    public enum FacebookResponseStatus{
    		UNKNOWN,
            OK,
            ERROR,
            NOACTION,
            NOTEXIST,
            CONFLICT,
            MERGE,
            MERGEOK,
            NEWUSER,
            MINFRIENDS,
            INVITEOK,
            INVITEERROR,
            ACCESSDENIED,
            WRONGPASSWORDORUSERNAME,
            UNMERGEOK;
    }
    
	
	// Each constant pairs the action string from getAction with the label from getDisplayName,
	// both fixed at declaration.
	public enum SocialActions{
		FAVORITE_ADD("AddFavorite","Favorite"),
		FAVORITE_REMOVE("RemoveFavorite","Unfavorite");
		
		private String mAction;
		private String mDisplay;
		SocialActions(String action,String display){mAction = action; mDisplay = display;}
		public final String getAction(){return mAction;}
		public final String getDisplayName(){return mDisplay;}
	}
	
    public enum PrivacyDistribution        {INTERNAL,EXTERNAL}

	
	
	
	// Gson reads the status strings "0" through "15" into these constants, one each in declaration
	// order, and writes them back the same way.
	public enum SocialActionResponseStatus{
				@SerializedName("0")	UNKNOWN,
				@SerializedName("1")	OK,

				@SerializedName("2")
				ERROR,

				@SerializedName("3")
				UNKNOWN_ACTION,

				@SerializedName("4")
				INVALID_ACCESS_TOKEN,

				@SerializedName("5")
				INVALID_PLATFORM_REQUEST,

				@SerializedName("6")
				MEDIA_DOESNT_EXISTS,

				@SerializedName("7")
				MEDIA_ALREADY_LIKED,

				@SerializedName("8")
				INVALID_PARAMETERS,

				@SerializedName("9")
				USER_DOES_NOT_EXIST,

				@SerializedName("10")
				NO_FB_ACTION,

				@SerializedName("11")
				EMPTY_FB_OBJECT_ID,

				@SerializedName("12")
				MEDIA_ALEADY_FOLLOWED,

				@SerializedName("13")
				CONFIG_ERROR,

				@SerializedName("14")
				MEDIA_ALREADY_RATED,

				@SerializedName("15")
				NOT_ALLOWED;

	}

}
