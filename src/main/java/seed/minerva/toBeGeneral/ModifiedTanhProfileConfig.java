/*
 * Holds prior settings for edge position psi0, edge width, height, offset and the y value of a
 * knot, plus mean and sigma for the matching gradient and matching second difference. Three kinds
 * of prior share one encoding per quantity: truncated normal sets mean, sigma, min and max;
 * uniform sets mean 0 and sigma +infinity; normal sets min and max to minus and plus infinity.
 * Every setter calls setChanged() and every getter calls update() before returning its field.
 * updateState is empty, so values come back exactly as last set.
 */
package seed.minerva.toBeGeneral;

import seed.minerva.StateFullNodeImpl;

public class ModifiedTanhProfileConfig extends StateFullNodeImpl {
	/**
	 * Name used by the no-argument constructor.
	 */
	static final public String defaultName = "ModifiedTanhProfileConfig";
	
	public ModifiedTanhProfileConfig() {
		this(defaultName);
	}

	public ModifiedTanhProfileConfig(String name) {
		super(name);
	}

	/**
	 * Replaces all four psi0 prior fields at once and leaves the TypMin/TypMax pair as it was; the
	 * other grouped prior setters follow the same pattern for their own quantity.
	 */
	public void setTanhPsi0PriorTruncatedNormal(double mean, double sigma, double min, double max) {
		this.psi0Mean = mean;
		this.psi0Sigma = sigma;
		this.psi0Min = min;
		this.psi0Max = max;
		setChanged();
	}

	public void setTanhWidthPriorTruncatedNormal(double mean, double sigma, double min, double max) {
		this.widthMean = mean;
		this.widthSigma = sigma;
		this.widthMin = min;
		this.widthMax = max;
		setChanged();
	}

	public void setTanhHeightPriorTruncatedNormal(double mean, double sigma, double min, double max) {
		this.heightMean = mean;
		this.heightSigma = sigma;
		this.heightMin = min;
		this.heightMax = max;
		setChanged();
	}
	
	public void setTanhOffsetPriorTruncatedNormal(double mean, double sigma, double min, double max) {
		this.offsetMean = mean;
		this.offsetSigma = sigma;
		this.offsetMin = min;
		this.offsetMax = max;
		setChanged();
	}
	
	/**
	 * Covers only the knot's y value; its x position is a separate single value set through
	 * setKnotX.
	 */
	public void setTanhKnotYPriorTruncatedNormal(double mean, double sigma, double min, double max) {
		this.knotYMean = mean;
		this.knotYSigma = sigma;
		this.knotYMin = min;
		this.knotYMax = max;
		setChanged();
	}
	
	/**
	 * A uniform prior reuses the same four fields with mean 0 and sigma +infinity, so only min and
	 * max vary; e.g. setTanhPsi0PriorUniform(0.9, 1.1) leaves psi0Mean 0, psi0Sigma Infinity,
	 * psi0Min 0.9, psi0Max 1.1.
	 */
	public void setTanhPsi0PriorUniform(double min, double max) {	
		this.psi0Mean = 0.0;
		this.psi0Sigma = Double.POSITIVE_INFINITY;
		this.psi0Min = min;
		this.psi0Max = max;
		setChanged();
	}

	public void setTanhWidthPriorUniform(double min, double max) {	
		this.widthMean = 0.0;
		this.widthSigma = Double.POSITIVE_INFINITY;
		this.widthMin = min;
		this.widthMax = max;
		setChanged();
	}

	public void setTanhHeightPriorUniform(double min, double max) {	
		this.heightMean = 0.0;
		this.heightSigma = Double.POSITIVE_INFINITY;
		this.heightMin = min;
		this.heightMax = max;
		setChanged();
	}
	
	public void setTanhOffsetPriorUniform(double min, double max) {	
		this.offsetMean = 0.0;
		this.offsetSigma = Double.POSITIVE_INFINITY;
		this.offsetMin = min;
		this.offsetMax = max;
		setChanged();
	}
	
	public void setTanhKnotYPriorUniform(double min, double max) {	
		this.knotYMean = 0.0;
		this.knotYSigma = Double.POSITIVE_INFINITY;
		this.knotYMin = min;
		this.knotYMax = max;
		setChanged();
	}
	
	/**
	 * A plain normal prior is stored as an unbounded truncated normal, min -infinity and max
	 * +infinity; calling it after a uniform setter also overwrites the +infinity sigma.
	 */
	public void setTanhPsi0PriorNormal(double mean, double sigma) {	
		this.psi0Mean = mean;
		this.psi0Sigma = sigma;
		this.psi0Min = Double.NEGATIVE_INFINITY;
		this.psi0Max = Double.POSITIVE_INFINITY;
		setChanged();
	}

	public void setTanhWidthPriorNormal(double mean, double sigma) {	
		this.widthMean = mean;
		this.widthSigma = sigma;
		this.widthMin = Double.NEGATIVE_INFINITY;
		this.widthMax = Double.POSITIVE_INFINITY;
		setChanged();
	}
	
	public void setTanhHeightPriorNormal(double mean, double sigma) {
		this.heightMean = mean;
		this.heightSigma = sigma;
		this.heightMin = Double.NEGATIVE_INFINITY;
		this.heightMax = Double.POSITIVE_INFINITY;
		setChanged();
	}
	
	public void setTanhOffsetPriorNormal(double mean, double sigma) {	
		this.offsetMean = mean;
		this.offsetSigma = sigma;
		this.offsetMin = Double.NEGATIVE_INFINITY;
		this.offsetMax = Double.POSITIVE_INFINITY;
		setChanged();
	}
	
	public void setTanhKnotYPriorNormal(double mean, double sigma) {	
		this.knotYMean = mean;
		this.knotYSigma = sigma;
		this.knotYMin = Double.NEGATIVE_INFINITY;
		this.knotYMax = Double.POSITIVE_INFINITY;
		setChanged();
	}
	
	/**
	 * The matching gradient and second difference have only mean and sigma, with no bound fields.
	 */
	public void setMTanhMatchingGradientNormal(double mean, double sigma) {
		this.matchingGradMean = mean;
		this.matchingGradSigma = sigma;
		setChanged();
	}
	
	public void setMTanhMatchingSecondDiffNormal(double mean, double sigma) {
		this.matchingSecondDiffMean = mean;
		this.matchingSecondDiffSigma = sigma;
		setChanged();
	}	
	
	//Priors for edge position (psi0), edge width, edge height and edge offset
	public double psi0Mean 	 = Double.NaN; 
	/**
	 * Each quantity holds mean, sigma, min, max and a TypMin/TypMax pair; all start as NaN, so a
	 * getter returns NaN for anything never set.
	 */
	public double psi0Sigma  = Double.NaN;
	public double psi0Min 	 = Double.NaN;
	public double psi0Max 	 = Double.NaN;
	/**
	 * TypMin/TypMax fields are written only by their own single-field setters, never by the
	 * grouped prior setters.
	 */
	public double psi0TypMin = Double.NaN;
	public double psi0TypMax = Double.NaN;

	public double widthMean		= Double.NaN; 
	public double widthSigma 	= Double.NaN;
	public double widthMin 		= Double.NaN;
	public double widthMax 		= Double.NaN;
	public double widthTypMin 	= Double.NaN;
	public double widthTypMax 	= Double.NaN;
	
	public double heightMean 	= Double.NaN; 
	public double heightSigma 	= Double.NaN;
	public double heightMin 	= Double.NaN;
	public double heightMax 	= Double.NaN;
	public double heightTypMin 	= Double.NaN;
	public double heightTypMax 	= Double.NaN;
	
	public double offsetMean 	= Double.NaN; 
	public double offsetSigma 	= Double.NaN;
	public double offsetMin 	= Double.NaN;
	public double offsetMax 	= Double.NaN;
	public double offsetTypMin	= Double.NaN;
	public double offsetTypMax	= Double.NaN;
	
	/**
	 * knotX is one fixed value with no prior fields, unlike knotY; only setKnotX changes it.
	 */
	public double knotX = Double.NaN;
	public double knotYMean = Double.NaN; 
	public double knotYSigma = Double.NaN;
	public double knotYMin = Double.NaN;
	public double knotYMax = Double.NaN;
	public double knotYTypMin = Double.NaN;
	public double knotYTypMax = Double.NaN;
	
	public double matchingGradMean = Double.NaN;
	public double matchingGradSigma = Double.NaN;
	public double matchingSecondDiffMean = Double.NaN;
	public double matchingSecondDiffSigma = Double.NaN;
	
	/**
	 * Nothing is derived from the stored fields, so there is no state for an update to recompute.
	 */
	@Override
	public void updateState() {		
	}

	/**
	 * Each getter calls the inherited update() first, so every read goes through the node's state
	 * handling even though updateState does nothing here.
	 */
	public double getPsi0Mean() {update();return psi0Mean;}
	public double getPsi0Sigma() {update();return psi0Sigma;}
	public double getPsi0Min() {update();return psi0Min;}
	public double getPsi0Max() {update();return psi0Max;}
	public double getPsi0TypMin() {update();return psi0TypMin;}
	public double getPsi0TypMax() {update();return psi0TypMax;}	
	public double getWidthMean() {update();return widthMean;}
	public double getWidthSigma() {update();return widthSigma;}
	public double getWidthMin() {update();return widthMin;}
	public double getWidthMax() {update();return widthMax;}
	public double getWidthTypMin() {update();return widthTypMin;}
	public double getWidthTypMax() {update();return widthTypMax;}	
	public double getHeightMean() {update();return heightMean;}
	public double getHeightSigma() {update();return heightSigma;}
	public double getHeightMin() {update();return heightMin;}
	public double getHeightMax() {update();return heightMax;}
	public double getHeightTypMin() {update();return heightTypMin;}
	public double getHeightTypMax() {update();return heightTypMax;}
	public double getOffsetMean() {update();return offsetMean;}
	public double getOffsetSigma() {update();return offsetSigma;}
	public double getOffsetMin() {update();return offsetMin;}
	public double getOffsetMax() {update();return offsetMax;}
	public double getOffsetTypMin() {update();return offsetTypMin;}
	public double getOffsetTypMax() {update();return offsetTypMax;}	
	public double getKnotYMean() {update();return knotYMean;}
	public double getKnotYSigma() {update();return knotYSigma;}
	public double getKnotYMin() {update();return knotYMin;}
	public double getKnotYMax() {update();return knotYMax;}
	public double getKnotYTypMin() {update();return knotYTypMin;}
	public double getKnotYTypMax() {update();return knotYTypMax;}	
	public double getKnotX() {update();return knotX;}
	public double getMatchingGradMean() {update();return matchingGradMean;}
	public double getMatchingGradSigma() {update();return matchingGradSigma;}
	public double getMatchingSecondDiffMean() {update();return matchingSecondDiffMean;}
	public double getMatchingSecondDiffSigma() {update();return matchingSecondDiffSigma;}
	
	/**
	 * Each single-field setter writes one field and raises setChanged(), as the grouped setters
	 * do; no check is made that min lies below max, and the matching fields have no single-field
	 * setters.
	 */
	public void setPsi0Mean(double psi0Mean) {this.psi0Mean = psi0Mean;setChanged();}
	public void setPsi0Sigma(double psi0Sigma) {this.psi0Sigma = psi0Sigma;setChanged();}
	public void setPsi0Min(double psi0Min) {this.psi0Min = psi0Min;setChanged();}
	public void setPsi0Max(double psi0Max) {this.psi0Max = psi0Max;setChanged();}
	public void setPsi0TypMin(double psi0TypMin) {this.psi0TypMin = psi0TypMin;setChanged();}
	public void setPsi0TypMax(double psi0TypMax) {this.psi0TypMax = psi0TypMax;setChanged();}
	public void setWidthMean(double widthMean) {this.widthMean = widthMean;setChanged();}
	public void setWidthSigma(double widthSigma) {this.widthSigma = widthSigma;setChanged();}
	public void setWidthMin(double widthMin) {this.widthMin = widthMin;setChanged();}
	public void setWidthMax(double widthMax) {this.widthMax = widthMax;setChanged();}
	public void setWidthTypMin(double widthTypMin) {this.widthTypMin = widthTypMin;setChanged();}
	public void setWidthTypMax(double widthTypMax) {this.widthTypMax = widthTypMax;setChanged();}
	public void setHeightMean(double heightMean) {this.heightMean = heightMean;setChanged();}
	public void setHeightSigma(double heightSigma) {this.heightSigma = heightSigma;setChanged();}
	public void setHeightMin(double heightMin) {this.heightMin = heightMin;setChanged();}
	public void setHeightMax(double heightMax) {this.heightMax = heightMax;setChanged();}
	public void setHeightTypMin(double heightTypMin) {this.heightTypMin = heightTypMin;setChanged();}
	public void setHeightTypMax(double heightTypMax) {this.heightTypMax = heightTypMax;setChanged();}
	public void setOffsetMean(double offsetMean) {this.offsetMean = offsetMean;setChanged();}
	public void setOffsetSigma(double offsetSigma) {this.offsetSigma = offsetSigma;setChanged();}
	public void setOffsetMin(double offsetMin) {this.offsetMin = offsetMin;setChanged();}
	public void setOffsetMax(double offsetMax) {this.offsetMax = offsetMax;setChanged();}
	public void setOffsetTypMin(double offsetTypMin) {this.offsetTypMin = offsetTypMin;setChanged();}
	public void setOffsetTypMax(double offsetTypMax) {this.offsetTypMax = offsetTypMax;setChanged();}
	public void setKnotYMean(double knotYMean) {this.knotYMean = knotYMean;setChanged();}
	public void setKnotYSigma(double knotYSigma) {this.knotYSigma = knotYSigma;setChanged();}
	public void setKnotYMin(double knotYMin) {this.knotYMin = knotYMin;setChanged();}
	public void setKnotYMax(double knotYMax) {this.knotYMax = knotYMax;setChanged();}
	public void setKnotYTypMin(double knotYTypMin) {this.knotYTypMin = knotYTypMin;setChanged();}
	public void setKnotYTypMax(double knotYTypMax) {this.knotYTypMax = knotYTypMax;setChanged();}
	public void setKnotX(double knotX) {this.knotX = knotX;setChanged();}
}
