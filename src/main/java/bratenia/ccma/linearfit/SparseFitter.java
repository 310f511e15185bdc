package bratenia.ccma.linearfit;

import bratenia.utils.logging.Log;
import bratenia.utils.progress.ProgressMonitor;
import bratenia.utils.range.Interval;

import java.util.List;

import org.ojalgo.array.DenseArray;
import org.ojalgo.array.Primitive64Array;
import org.ojalgo.matrix.store.Primitive64Store;
import org.ojalgo.matrix.store.SparseStore;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.convex.ConvexSolver;

/**
 * Bounded least-squares fitting with iterative reweighting, so that points where the model
 * overshoots the target are penalised.
 */
public class SparseFitter {

	static int maxIterations = 500;
	/**
	 * Indexed by FitResult error code: 3 is set for a non-positive-semi-definite solver failure, 4
	 * when no compound is fitted, and 9 for any other solver exception.
	 */
	public static final String[] errorMessages = new String[]{"no error",
		"Infeasible problem",

		"The Linear system is undetermined (fewer equations than unknwons.",
		"The Linear system is not positive semi-definnite.",
		"No compounds could be found in the specifed region(s).",
		"",
		"",
		"",
		"",
		""
	};

	/**
	 * A has one row per entry of b, and its column count must match the size of bounds, one bound
	 * per column. When initialWeights is null, every point starts with weight 1.
	 */
	public static FitResult solveIteratively(SparseStore A, boolean pos, DenseArray b, double[] initialWeights, List<Interval> bounds,
			int iterations, double penaltyFactor, ProgressMonitor progress) {
		int pointCount = (int) b.size();
		SparseStore weights = SparseStore.PRIMITIVE64.make(pointCount, pointCount);
		FitResult fitResult = new FitResult();
		FitResult fitResultPrevious = new FitResult();
		DenseArray weightedTarget = Primitive64Array.FACTORY.make(pointCount);
		Primitive64Store fitted = Primitive64Store.FACTORY.make(pointCount, 1);
		// Working matrix for the weighted system W·A; it is overwritten on every pass.
		SparseStore weightedA = SparseStore.PRIMITIVE64.make(A);

		//// initialize weights //
		DenseArray weights_i = null;
		if(initialWeights==null) {
			weights_i = Primitive64Array.make(pointCount);
			weights_i.fillAll(1.0);
		}
		else
		{
			weights_i = Primitive64Array.FACTORY.copy(initialWeights);
		}
		// Base weights are kept so each pass scales them afresh. Penalties are never compounded
		// across passes.
		DenseArray weights_0 = Primitive64Array.FACTORY.copy(weights_i);

		// With a factor of exactly 1.0 the reweighting returns the base weights, so further passes
		// would repeat the same fit.
		if(penaltyFactor == 1.0) // just do one run if the model is unpenalized..
		{
			iterations = 1;
		}

		master:
		for (int in = 0; in < iterations; ++in)
		{
			Log.debug("doing iteration "+in);
			for (int nfi = 0; nfi < pointCount; ++nfi)
			{
				// The weighted target is b times the weight at each point.
				weightedTarget.set(nfi, (Double) b.get(nfi) * (Double) weights_i.get(nfi));
			}
			weights.fillDiagonal(weights_i);
			weights.multiply(A, weightedA);

			fitResult = solveBoundedLeastSquares(weightedA, weightedTarget, bounds);
			fitResult.setIterations(in);
			if(fitResult.getSolution()==null) {
				// fall back on the last pass that succeeded; when the first pass fails there is none
				if(in > 0) {
					fitResult = fitResultPrevious;
				}
				break master;
			}
			fitResultPrevious = fitResult;
			double[] xRaw = fitResult.getSolution();

			DenseArray x_a = Primitive64Array.FACTORY.copy(xRaw);

			fitted.reset();
			A.multiply(x_a, fitted);

			// Where the fitted model A·x exceeds the target, the weight becomes penaltyFactor
			// times the base weight; elsewhere it reverts to the base weight. Example: factor 10
			// and base 1 give an overshooting point weight 10 on the next pass.
			for (int nfi = 0; nfi < pointCount; ++nfi)
			{
				double fittedValue = fitted.get(nfi);
				double targetValue = ((Double) b.get(nfi));
				double newWeight = (fittedValue > targetValue ? penaltyFactor:1.0)*(Double) weights_0.get(nfi);
				weights_i.set(nfi, newWeight);
			}
			if(progress!=null) {
				// Reports the fraction of passes done, e.g. after pass index 2 of 5 it reports
				// 0.6.
				progress.setProgress(((double)in+1)/iterations);
			}
		}
		return fitResult;
	}

	/**
	 * bounds must hold at least one interval per column. The constraints are stacked as start <=
	 * x_i <= end, so 2 columns give a 4x2 G.
	 */
	public static FitResult solveBoundedLeastSquares(SparseStore AtA, DenseArray Atb,
			List<Interval> bounds) {
		FitResult result = new FitResult(null, 0);
		int size = (int) AtA.countColumns();
		boolean transposed = false;
		if(transposed) { size = (int) AtA.countRows();}
		double[][] basicG = new double[size*2][size];
		double[] basich = new double[size*2];
		for(int i=0; i < size; ++i) {
			// Row i encodes x_i >= start as -x_i <= -start; row i+size holds the upper bound.
			basicG[i][i] = -1;
			basich[i] = -bounds.get(i).getStart();
			basicG[i+size][i] = 1;
			basich[i+size] = bounds.get(i).getEnd();
		}
		ConvexSolver.Builder builder;

		// for simply bounded,  A in XA = B; // = Atb in objective as computed below,
		//	and AtA in objective below = AtA in PrecomputedBoundedLinearLeastSquares from A,
		// 	or XAtA = BAt (from the get go);
		//  recall at this point that we flipped earlier for x < b: "-x<-b" so we DON't flip for negative coeffs and x_left_bound>.... //

		Primitive64Store PP = Primitive64Store.FACTORY.make(size, size);
		AtA.transpose().multiply(AtA, PP);
		Primitive64Store qP = Primitive64Store.FACTORY.make(size, 1);
		AtA.transpose().multiply(Atb, qP);
		// The -2 comes from expanding the squared residual into its quadratic term and its linear
		// term, -2·(weighted target)·M·x.
		qP.multiply(-2.0);

		builder = new ConvexSolver.Builder(PP, qP);
		builder.inequalities(Primitive64Store.FACTORY.rows(basicG), Primitive64Store.FACTORY.columns(new double[][]{basich}));
		ConvexSolver solver = builder.build();
		Optimisation.Result ojAlgoResult;
		// The solution is stored unless the solver reports a failure (error 1) or throws; then it
		// stays null with an error code.
		try {
			ojAlgoResult = solver.solve();
			if(ojAlgoResult.getState().isFailure()) {result.setErrorCode(1);}
			else {result.setSolution(ojAlgoResult.toRawCopy1D());}
			Log.debug(ojAlgoResult.getState().toString());
		}
		catch(Exception ojalgoException) {
			Log.debug("output from BoundedLinearLeastSquares");
			Log.logException(ojalgoException);
			Log.debug("return code= " + ojalgoException.toString());
			result.setSolution(null);
			if(ojalgoException.toString().contains("Not positive semi-definite matrix")) {result.setErrorCode(3);}
			else{result.setErrorCode(9);}
		}

		Log.debug("");
		return result;
	}

}
