package seed.optimization;

import Jama.Matrix;

/**
 * Uses the BFGS search direction to determine the next guess to evaluate.
 */
public class BFGSDirection extends SearchDirectionMethod
{
	//calculated storage
    Matrix H; //the current approximation to the inverse hessian
    /**
     * The previous gradient and position give the step and gradient change used in the update.
     */
    Matrix prevGrad; //previous gradient
    Matrix prevPos; //previous position

    //cacheable storage
    Matrix I; //identity matrix same dims as H and prevPos & prevGrad
    int dim; //dimensions of the hessian
    double pmag = 1; //the magnitude of the search direction
    
    /**
     * Compute the BFGS search direction from the updated inverse hessian approximation.
     */
	@Override
	public double[] getNextDirection() {
        // A different objective invalidates the stored gradient, so no update mixes two functions.
        // An H already present, for example from setInitialInverseHessian, is kept. Otherwise H
        // starts as the identity.
        if(optimizer.getObjectiveFunction() != objective) {
            //this breaks 'the update' if based on a new gradient funciton
            prevGrad = null;
            dim = optimizer.getCurrentPos().length;
            I = Matrix.identity(dim,dim);
            if(H == null)
            	H = Matrix.identity(dim,dim);
        }
        updateObjectiveAndGradient();
           
        //k
        //x_k = [dim x 1]
        Matrix pos = new Matrix(new double[][] {optimizer.getCurrentPos()}).transpose(); 
        //g_k = [dim x 1]
        Matrix grad = new Matrix(new double[][] {gradient.geval(optimizer.getCurrentPos())}).transpose(); 

        //must have enough gradient points in space to calculate the hessian contribution
        if(prevGrad != null) {
        	//y_k = [dim x 1]
            Matrix y = grad.minus(prevGrad);
            //s_k = [dim x 1]
            Matrix s = pos.minus(prevPos);
            
            // This is y^T s. When it is zero, the update is skipped to avoid dividing by zero, and
            // H is left unchanged.
            double rhodenom = y.transpose().times(s).get(0,0);
            if(rhodenom != 0) {
	            //rho_k = [1 x 1]
	            double rho = 1.0/rhodenom;
	            
	            //H = [dim x dim] * [dim x dim] => H_{k+1} = [dim x dim]
	            H = I.minus(s.times(y.transpose()).times(rho)).times(H).times(I.minus(y.times(s.transpose()).times(rho))).plus(s.times(s.transpose()).times(rho));
            }
        }
        
        //p_k = [dim x dim] * [dim x 1] => [dim x 1]
        Matrix p = H.times(grad).times(-1);
        
        // The magnitude is kept before normalising, so the returned direction has unit length.
        pmag = p.normF();
        
        //there is no toArray...
        double [] n = new double[dim];
        for(int i = 0; i < dim; i++) {
        	n[i] = p.get(i,0)/pmag;
        }
        
        // These are stored for the next call's update.
        prevGrad = grad;
        prevPos = pos;
        
        return n;
	}
	
    /**
     * Sets the initial value of the inverse hessian approximation used.
     * This methd must be used before starting the optimization.
     * @param h
     */
    public void setInitialInverseHessian(double [][] h) {
    	// Dimensions must match the position length, or the matrix products fail.
    	H = new Matrix(h);
    }

    /**
     * Returns the current approximation to the inverse hessian.
     * @return 
     */
    public double[][] getInverseHessianApproximation() {
    	// Jama returns its internal array, so edits to the result change H.
    	return H.getArray();
    }
	
	/**
	 * The computed direction is not guaranteed to be a descent direction
	 * @return false
	 */
	@Override
	public boolean guaranteeDescentDirection() {
		return false;
	}
	
	/**
	 * This will always return false, other methods must do this
	 */
	@Override
	public boolean hasRecommendedIntialStep() {
		// recommendedIntialStep still returns pmag, but this reports that there is no
		// recommendation.
		return false;
	}

	/**
	 * Recommends that a line search in the computed direction should start from a step length
	 * of the magnitude of the last computed direction.
	 */
	@Override
	public double recommendedIntialStep() {
		return pmag;
	}

	/**
	 * Resets the internal state of this derivative method removing any stored
	 * arrays and variables. Allowing it to maybe be used into optimization of
	 * a new objective function by calling init.
	 */
    @Override
    public void reset() {
        H = null;
        prevGrad = null;
        prevPos = null;
        I = null;
        dim = 0;
        objective = null;
        gradient = null;
    }
}
