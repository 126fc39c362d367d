/*
 * JUnit tests for DataPrediction that use a fresh instance and refilled 28-point series before
 * each test. Several tests read R workspace variables left behind by training through r(), so they
 * rely on the variable names that training creates in the shared engine.
 */
package al.mid3.neusoft;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class DataPredictionTest {
	private static final int N = 28;
	private DataPrediction dp;
	// 测试序列: 周期7, 均值10; f60 与 value 相同, 使线性模型精确拟合
	private double[] value = new double[N], f60 = new double[N], f45 = new double[N], f30 = new double[N], f15 = new double[N];

	@Before
	public void start(){
		dp = new DataPrediction();
		assertTrue(dp.start());
		for( int i = 0; i < N; i++){
			// (i*7%5) cycles through 0, 2, 4, 1, 3, so after scaling by 0.3 it adds up to 1.2 of
			// noise to the weekly sine.
			value[i] = 10 + 3 * Math.sin(2 * Math.PI * i / 7) + (i * 7 % 5) * 0.3;
			f60[i] = value[i];
			f45[i] = i;
			f30[i] = i * i % 11;
			f15[i] = Math.cos(i);
		}
	}

	private boolean train(String id, double[] v){
		return dp.TrainModel(id, v, f60, f45, f30, f15, N);
	}

	@Test
	public void trainChecksLengths(){
		assertTrue(train("ok", value));
		// A feature array one element short must be rejected, and 13 points is expected to be too
		// few.
		assertFalse(dp.TrainModel("bad", value, f60, f45, f30, new double[N - 1], N));
		int n = 13;
		double[] s = new double[n];
		assertFalse(dp.TrainModel("short", s, s, s, s, s, n));
	}

	private static double r(String expr){
		return rengine.getRegineInstance().eval(expr).asDouble();
	}

	@Test
	public void linearModelWinsOnExactFit(){
		assertTrue(train("lm", value));
		// Since f60 equals value, passing f60=12.5 should return 12.5 exactly.
		assertEquals(12.5, dp.Predict("lm", 12.5, 3, 4, 0.5, 0.2), 1e-6);
		// 得分是拟合值对原始值的均方根误差; Holt-Winters 只用 xhat 和第8..n个值
		assertEquals(r("sqrt(mean((fitted(fit.nnlm)-value)^2))"), r("rmse.nnlm"), 1e-9);
		assertEquals(r("sqrt(mean((fitted(fit.hwlm)[,'xhat']-value[8:28])^2))"), r("rmse.hwlm"), 1e-9);
	}

	@Test
	public void minusOneOnlyWithoutTrainedModel(){
		assertEquals(-1, dp.Predict("never", 1, 2, 3, 4, 0), 0);
		// 大数值序列: 各模型误差都超过998, 仍须选出一个模型
		double[] big = new double[N];
		for( int i = 0; i < N; i++)
			big[i] = 1e5 * (i % 3);
		assertTrue(train("big", big));
		assertTrue(r("min(rmse.lmbig, rmse.nnbig, rmse.hwbig, rmse.arimabig)") > 998);
		assertTrue(dp.Predict("big", 1, 2, 3, 4, 0) >= 0);
	}

	@Test
	public void mostlyZeroSeriesPredictsZero(){
		f60 = new double[N];
		for( int i = 0; i < N; i += 5)
			f60[i] = 4;
		assertTrue(train("z", f60));
		assertEquals(0, dp.Predict("z", 4, 3, 4, 0.5, 0), 0);
		dp.setValue0flagDisable();
		assertEquals(4, dp.Predict("z", 4, 3, 4, 0.5, 0), 1e-6);
	}

	@Test
	public void onlyEnabledAlgorithmsAreTrained(){
		dp.setGlmDisable();
		dp.setNetDisable();
		assertTrue(train("ts", value));
		double a = dp.Predict("ts", 0, 0, 0, 0, 0);
		double b = dp.Predict("ts", 0, 0, 0, 0, 0.5);
		// The last argument is expected to map a to 0.5*a+0.25, so a=10 gives 5.25.
		assertEquals(0.5 * a + 0.25, b, 1e-9);
		dp.setHoltDisable();
		dp.setArimaDisable();
		// With all four algorithms disabled, training must fail.
		assertFalse(train("none", value));
	}

	@Test
	public void arimaForecastsNextValue(){
		dp.setGlmDisable();
		dp.setNetDisable();
		dp.setHoltDisable();
		assertTrue(train("ar", value));
		// The tolerance of 2 is measured around the series mean of 10.
		assertEquals(10, dp.Predict("ar", 0, 0, 0, 0, 0), 2);
	}

	@Test
	public void startAgainAfterEnd(){
		// end followed by start must succeed, because rengine reattaches to the same engine.
		assertTrue(dp.end());
		assertTrue(dp.start());
		assertTrue(train("again", value));
		assertEquals(7, dp.Predict("again", 7, 3, 4, 0.5, 0), 1e-6);
	}
}
