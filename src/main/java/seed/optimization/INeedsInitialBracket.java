package seed.optimization;

public interface INeedsInitialBracket {
	/*
	 * You MUST BE SETTING IBracketingMethod 
	 * to calculate a bracket if none is provided for one
	 * before attempting optimization
	 */
	public void setInitialBracket(double[] xt,double[] ft);
	/**
	 * Used to compute a bracket when none has been given through setInitialBracket.
	 */
	public void setInitialBracketMethod(IBracketingMethod initialBracketMethod);
	public IBracketingMethod getIntialBracketMethod();
}
