/*
 * Carries one bounded least-squares outcome: the coefficients, or null with an error code, plus
 * the pass that produced it.
 */
package bratenia.ccma.linearfit;

public class FitResult {
	double[] solution;
	Integer errorCode;
	int iterations;
	public FitResult(double[] solution, int errorCode) {
		this.solution = solution;
		this.errorCode = errorCode;
		this.iterations = 0;
	}
	public FitResult() {
		this.solution = null;
		this.errorCode = null;
		this.iterations = 0;
	}
	public double[] getSolution() {
		return solution;
	}
	public void setSolution(double[] solution) {
		this.solution = solution;
	}
	/**
	 * Unboxes the code, which the no-argument constructor leaves null.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public int getIterations() {
		return iterations;
	}
	public void setIterations(int iterations) {
		this.iterations = iterations;
	}

}
