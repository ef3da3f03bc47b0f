/*
 * Holds settings for three tanh profile parameters, psi0, width and height, each as a mean, sigma,
 * min, max and a typical min and max, plus a y0 level. Every setter stores its values and calls
 * setChanged, and every getter calls update before returning a field. updateState does nothing, so
 * the node only stores values. The prior setters encode the prior's shape in the four main fields:
 * uniform as mean 0 with infinite sigma, normal with infinite bounds, and truncated normal with
 * all four given.
 */
package seed.minerva.toBeGeneral;

import seed.minerva.StateFullNodeImpl;

public class TanhProfileConfig extends StateFullNodeImpl {
	
	/**
	 * All start as NaN, so a getter returns NaN for any value never set; the typical min and max
	 * are set only by their own setters.
	 */
	public double psi0Mean = Double.NaN, psi0Sigma = Double.NaN, psi0Min = Double.NaN, psi0Max = Double.NaN, psi0TypMin = Double.NaN, psi0TypMax = Double.NaN;
	public double widthMean = Double.NaN, widthSigma = Double.NaN, widthMin = Double.NaN, widthMax = Double.NaN, widthTypMin = Double.NaN, widthTypMax = Double.NaN;
	public double heightMean = Double.NaN, heightSigma = Double.NaN, heightMin = Double.NaN, heightMax = Double.NaN, heightTypMin = Double.NaN, heightTypMax = Double.NaN;
	/**
	 * Written only by setY0; none of the prior setters touch it.
	 */
	public double y0 = Double.NaN;
	
	/////////////////////////////////////////////////////////
	
	public void setTanhPsi0PriorTruncatedNormal(double mean, double sigma, double min, double max){
		// Sets the four main psi0 fields together and marks the node changed once; the typical
		// bounds keep their values.
		psi0Mean = mean; psi0Sigma = sigma; psi0Min = min; psi0Max = max;
		setChanged();
	}
	
	public void setTanhWidthPriorTruncatedNormal(double mean, double sigma, double min, double max){
		widthMean = mean; widthSigma = sigma; widthMin = min; widthMax = max;
		setChanged();
	}
	
	public void setTanhHeightPriorTruncatedNormal(double mean, double sigma, double min, double max){
		heightMean = mean; heightSigma = sigma; heightMin = min; heightMax = max;
		setChanged();
	}
	
	public void setTanhPsi0PriorUniform(double min, double max){
		// A uniform prior is stored as mean 0 and sigma positive infinity between the given
		// bounds.
		psi0Mean = 0; psi0Sigma = Double.POSITIVE_INFINITY; psi0Min = min; psi0Max = max;
		setChanged();
	}
	
	public void setTanhWidthPriorUniform(double min, double max){
		widthMean = 0; widthSigma = Double.POSITIVE_INFINITY; widthMin = min; widthMax = max;
		setChanged();
	}
	
	public void setTanhHeightPriorUniform(double min, double max){
		heightMean = 0; heightSigma = Double.POSITIVE_INFINITY; heightMin = min; heightMax = max;
		setChanged();
	}
	
	public void setTanhPsi0PriorNormal(double mean, double sigma){
		// A normal prior is stored with bounds at negative and positive infinity, keeping mean and
		// sigma as given.
		psi0Mean = mean; psi0Sigma = sigma; psi0Min = Double.NEGATIVE_INFINITY; psi0Max = Double.POSITIVE_INFINITY;
		setChanged();
	}
	
	public void setTanhWidthPriorNormal(double mean, double sigma){
		widthMean = mean; widthSigma = sigma; widthMin = Double.NEGATIVE_INFINITY; widthMax = Double.POSITIVE_INFINITY;
		setChanged();
	}
	
	public void setTanhHeightPriorNormal(double mean, double sigma){
		heightMean = mean; heightSigma = sigma; heightMin = Double.NEGATIVE_INFINITY; heightMax = Double.POSITIVE_INFINITY;
		setChanged();
	}
	
	/////////////////////////////////////////////////////////
	
	public double getPsi0Mean() {
		// Each getter calls update before reading its field.
		update(); return psi0Mean;
	}

	public double getPsi0Sigma() {
		update(); return psi0Sigma;
	}

	public double getPsi0Min() {
		update(); return psi0Min;
	}

	public double getPsi0Max() {
		update(); return psi0Max;
	}

	public double getPsi0TypMin() {
		update(); return psi0TypMin;
	}

	public double getPsi0TypMax() {
		update(); return psi0TypMax;
	}

	public double getWidthMean() {
		update(); return widthMean;
	}

	public double getWidthSigma() {
		update(); return widthSigma;
	}

	public double getWidthMin() {
		update(); return widthMin;
	}

	public double getWidthMax() {
		update(); return widthMax;
	}

	public double getWidthTypMin() {
		update(); return widthTypMin;
	}

	public double getWidthTypMax() {
		update(); return widthTypMax;
	}

	public double getHeightMean() {
		update(); return heightMean;
	}

	public double getHeightSigma() {
		update(); return heightSigma;
	}

	public double getHeightMin() {
		update(); return heightMin;
	}

	public double getHeightMax() {
		update(); return heightMax;
	}

	public double getHeightTypMin() {
		update(); return heightTypMin;
	}

	public double getHeightTypMax() {
		update(); return heightTypMax;
	}
	
	public double getY0() {
		update(); return y0;
	}

	public void setPsi0Mean(double psi0Mean) {
		// Individual setters change one field and call setChanged each time, while the grouped
		// prior setters call it once for four fields.
		this.psi0Mean = psi0Mean; setChanged();
	}

	public void setPsi0Sigma(double psi0Sigma) {
		this.psi0Sigma = psi0Sigma; setChanged();
	}

	public void setPsi0Min(double psi0Min) {
		this.psi0Min = psi0Min; setChanged();
	}

	public void setPsi0Max(double psi0Max) {
		this.psi0Max = psi0Max; setChanged();
	}

	/**
	 * The typical bounds have no grouped setter; these calls and direct field writes are the only
	 * ways to set them.
	 */
	public void setPsi0TypMin(double psi0TypMin) {
		this.psi0TypMin = psi0TypMin; setChanged();
	}

	public void setPsi0TypMax(double psi0TypMax) {
		this.psi0TypMax = psi0TypMax; setChanged();
	}

	public void setWidthMean(double widthMean) {
		this.widthMean = widthMean; setChanged();
	}

	public void setWidthSigma(double widthSigma) {
		this.widthSigma = widthSigma; setChanged();
	}

	public void setWidthMin(double widthMin) {
		this.widthMin = widthMin; setChanged();
	}

	public void setWidthMax(double widthMax) {
		this.widthMax = widthMax; setChanged();
	}

	public void setWidthTypMin(double widthTypMin) {
		this.widthTypMin = widthTypMin; setChanged();
	}

	public void setWidthTypMax(double widthTypMax) {
		this.widthTypMax = widthTypMax; setChanged();
	}

	public void setHeightMean(double heightMean) {
		this.heightMean = heightMean; setChanged();
	}

	public void setHeightSigma(double heightSigma) {
		this.heightSigma = heightSigma; setChanged();
	}

	public void setHeightMin(double heightMin) {
		this.heightMin = heightMin; setChanged();
	}

	public void setHeightMax(double heightMax) {
		this.heightMax = heightMax; setChanged();
	}

	public void setHeightTypMin(double heightTypMin) {
		this.heightTypMin = heightTypMin; setChanged();
	}

	public void setHeightTypMax(double heightTypMax) {
		this.heightTypMax = heightTypMax; setChanged();
	}
	
	public void setY0(double y0){
		// The public fields can also be assigned directly, which skips the setChanged call that
		// these setters make.
		this.y0 = y0; setChanged();
	}

	/////////////////////////////////////////////////////////
	
	@Override
	public void updateState() {
	}
	
	/////////////////////////////////////////////////////////
	
}
