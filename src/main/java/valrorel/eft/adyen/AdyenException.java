package valrorel.eft.adyen;

//base class for adyen exceptions during initialization operations

public class AdyenException extends Exception {
	
	private static final long serialVersionUID = 7865807228391890805L;

	private AdyenCore.InitStage type;
	
	/**
	 * exType may be null, as the one-argument constructor passes, and getExceptionType then
	 * returns null.
	 */
	public AdyenException(String msg, AdyenCore.InitStage exType){
		super(msg);
		this.type = exType;
	}
	
	public AdyenException(String msg){
		this(msg, null);
	}
	
        //interrogate type of exception
	public AdyenCore.InitStage getExceptionType(){
		return this.type;
	}
}
