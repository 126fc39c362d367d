/*
 * Fits one model per item on 28 days of synthetic series, prints one prediction per item, then
 * shuts R down. The call order is start, then TrainModel for every item, then Predict, then end.
 */
import al.mid3.neusoft.DataPrediction;

// 示例: 两个商品各28天的数据, 训练后预测下一天
public class PredictExample {
	public static void main(String[] args){
		DataPrediction dp = new DataPrediction();
		System.out.println("start: " + dp.start());
		String[] items = {"apple", "pear"};
		for( int k = 0; k < items.length; k++){
			int n = 28;
			double[] value = new double[n], f60 = new double[n], f45 = new double[n], f30 = new double[n], f15 = new double[n];
			for( int i = 0; i < n; i++){
				// The level 10*(k+1) centres apple near 10 and pear near 20. On top of it sit a
				// weekly sine and a 0, 0.5, 1 ripple.
				value[i] = 10 * (k + 1) + 3 * Math.sin(2 * Math.PI * i / 7) + (i % 3) * 0.5;
				f60[i] = 10 * (k + 1) + i * 0.01;
				f45[i] = 10 * (k + 1) + Math.cos(i);
				f30[i] = value[i] * 0.9 + (i % 2);
				f15[i] = value[i] + (i % 4) * 0.2;
			}
			System.out.println("train " + items[k] + ": " + dp.TrainModel(items[k], value, f60, f45, f30, f15, n));
		}
		for( int k = 0; k < items.length; k++){
			double base = 10 * (k + 1);
			System.out.println("predict " + items[k] + ": " + dp.Predict(items[k], base, base, base * 0.9, base, 0.2));
		}
		System.out.println("end: " + dp.end());
		// R的线程不会自己结束, 所以显式退出
		System.exit(0);
	}
}
