/*
 * Trains and picks per-item demand models through an embedded R engine: start obtains the engine,
 * loads zoo, timeDate, forecast and nnet and defines an rmse helper. TrainModel then copies the
 * series and four window features into R and fits whichever of a linear model, a neural net,
 * Holt-Winters and auto.arima are enabled. Each fitted model and its training RMSE are kept as R
 * globals suffixed with the model id. Predict for the same id reads those RMSEs, forecasts with
 * the lowest-error model and clamps negatives to zero. The enable flags are read at call time, so
 * they should match between training and prediction, and end clears the R workspace and releases
 * the engine.
 */
package al.mid3.neusoft;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class DataPrediction {
	// 0值预测模块
	private Rengine re;
	/**
	 * Share of zeros that must be exceeded for an item to be flagged as mostly zero; with 20
	 * values and 0.7, 15 zeros set the flag and 14 do not.
	 */
	private double valule0_pct = 0.7;	// 0值数据判断阈值
	private boolean value0_flag = true;// 是否进行0值判断
	
	// 模型选择模块
	private boolean glm_flag = true;	// 是否运行Glm算法
	private boolean net_flag = true;	// 是否运行Net算法
	private boolean holt_flag = true;	// 是否运行Holt算法
	private boolean arima_flag = true;	// 是否运行Arima算法
	
	// Holt, Arima 预测时最小样本数量
	private int min_length = 14;
	
	public void setValue0flagEnable(){
		value0_flag = true;
	}
	
	public void setValue0flagDisable(){
		value0_flag = false;
	}
	
	/**
	 * Updates the Java copy and, once start has created the engine, the R variable too; before
	 * start, start itself assigns the stored value.
	 */
	public void setValue0pct(double pct){
		double[] pct_new = {pct};
		valule0_pct = pct;
		if( re != null)
			re.assign("valule0_pct", pct_new);
	}
	public void setGlmEnable(){
		glm_flag = true;
	}
	public void setGlmDisable(){
		glm_flag = false;
	}
	public void setNetEnable(){
		net_flag = true;
	}	
	public void setNetDisable(){
		net_flag = false;
	}
	public void setHoltEnable(){
		holt_flag = true;
	}	
	public void setHoltDisable(){
		holt_flag = false;
	}
	public void setArimaEnable(){
		arima_flag = true;
	}
	public void setArimaDisable() {
		arima_flag = false;
	}
	public boolean start(){
		double[] pct_new = {valule0_pct};
		
		// A null engine means no libraries or helpers were set up, so the caller gets false.
		re = rengine.getRegineInstance();
		if( re == null)
			return false;
		re.assign("valule0_pct", pct_new);
		re.eval("library(zoo)");
		re.eval("library(timeDate)");
		re.eval("library(forecast)");
		re.eval("library(nnet)");
		// 均方根误差: errors of 3 and 4 give sqrt(25/2) = 3.54.
		re.eval("rmse<-function(y,ry){return(sqrt(sum((y-ry)^2)/length(ry)))}");
		
		return true;
	}
	public boolean end(){
		// Removes every R object, trained models included, so any model must be retrained after
		// the next start.
		re.eval("gc(rm(list=ls()))");
		rengine.destroyRegineInstance();
		return true;
	}
	/**
	 * 训练一个商品的模型
	 * 
	 * @param: model_id		模型id
	 *     double[] value	原始值
	 *     double[] featrue60	窗口60的统计信息
	 *     double[] featrue45	窗口45的统计信息
	 *     double[] featrue30	窗口30的统计信息
	 *     double[] featrue15	窗口15的统计信息
	 *     int length;	窗口数量
	 * @return: false	运行失败
	 *          true	运行成功
	 */
	public boolean TrainModel(String model_id, double[] value, 
								double[] featrue60, 
								double[] featrue45,
								double[] featrue30,
								double[] featrue15, int length){
		// All four feature arrays must hold exactly length entries; value is not checked here and
		// becomes the response column of trainData.
		if( (featrue60.length != length) ||
				(featrue45.length != length) ||
				(featrue30.length != length) ||
				(featrue15.length != length))
			return false;
		
		// Only the enabled algorithms are trained; with none enabled it returns false.
		if( (!glm_flag) && (!net_flag) && (!holt_flag) &&(!arima_flag))
			return false;
		
		// 初始化数据
		if( !re.assign("value", value))	return false;
		if( !re.assign("featrue1", featrue60))	return false;
		if( !re.assign("featrue2", featrue45))	return false;
		if( !re.assign("featrue3", featrue30))	return false;
		if( !re.assign("featrue4", featrue15))	return false;
		re.eval("trainData=data.frame(value, featrue1, featrue2, featrue3, featrue4)");
		
		// 训练0值模型
		if(value0_flag){
			// Its result is ignored, and the zero flag is stored even if a later model fails.
			TrainModelValue0(re, model_id);
		}
		
		// 训练Lm模型
		if( glm_flag){
			// A failing step returns false at once, leaving any models fitted before it in the R
			// workspace.
			if( !TrainLmModel(re, model_id))	return false;
		}
		
		// 训练Net模型
		if( net_flag ){
			if( !TrainNetModel(re, model_id))	return false;
		}
		
		// 训练Holt和Arima模型时要求长度
		if( holt_flag || arima_flag){
			// Holt-Winters with frequency 7 needs at least two full periods, so fewer than 14
			// points fail here, after lm and nnet have already been fitted.
			if( length < min_length)	return false;
			// 时间序列
			re.eval("train.ts=ts(trainData$value,frequency=7,start=c(1,1))");		
		}
		
		// 训练Holt模型
		if( holt_flag ){
			if( !TrainHoltModel(re, model_id, length))	return false;
		}
		
		// 训练Arima模型
		if( arima_flag){
			if( !TrainArimaModel(re, model_id))	return false;
		}

		return true;
	}
	private static boolean TrainModelValue0(Rengine re,String model_id){
		// Resets the flag to 0 before testing, so retraining an id replaces an earlier flag rather
		// than keeping it.
		String model_0flag = "fit.value0.".concat(model_id);
		re.eval(model_0flag + "=0");
		re.eval(  "if(sum(value==0) > length(value) * valule0_pct){" +
				model_0flag +"=1" +
				"}");
		
		return true;
	}
	private static boolean TrainLmModel(Rengine re, String model_id){
		String lm_model_name = "fit.lm".concat(model_id);
		String lm_rmse_name = "rmse.lm".concat(model_id);
		// Each R global first receives its own name as a string; a failed assign returns false
		// before any fitting, and the fit below overwrites the value.
		if( !re.assign(lm_model_name, lm_model_name))	return false;
		if( !re.assign(lm_rmse_name, lm_rmse_name))		return false;
		// Rebuilds trainData from the same globals TrainModel just assigned.
		re.eval("trainData=data.frame(value, featrue1, featrue2, featrue3, featrue4)");
		re.eval(lm_model_name + "=" 
				+ "lm(value~featrue1+featrue2+featrue3+featrue4"  
				+ ",trainData)" );
		// In-sample fitted values are compared with the observed values; this RMSE is what Predict
		// weighs against the other models.
		re.eval(lm_rmse_name + "=rmse(fitted(" + lm_model_name + "),trainData$value)");
		return true;
	}
	private static boolean TrainNetModel(Rengine re, String model_id){
		String nn_model_name = "fit.nn".concat(model_id);
		String nn_rmse_name = "rmse.nn".concat(model_id);
		if( !re.assign(nn_model_name, nn_model_name))	return false;
		if( !re.assign(nn_rmse_name, nn_rmse_name))		return false;

		// linout=F gives nnet a logistic output unit, so its fitted and predicted values lie
		// between 0 and 1.
		re.eval(nn_model_name + "=" 
				+ "nnet(value~featrue1+featrue2+featrue3+featrue4"  
				+ ",trainData, size=10, decay=0.01, maxit=1000, linout=F, trace=F)" );
		      
		re.eval(nn_rmse_name + "=rmse(fitted(" + nn_model_name + "),trainData$value)");
		return true;
	}
	private static boolean TrainHoltModel(Rengine re, String model_id, int length){
		String hw_model_name = "fit.hw".concat(model_id);
		String hw_rmse_name = "rmse.hw".concat(model_id);
		if( !re.assign(hw_model_name, hw_model_name))	return false;
		if( !re.assign(hw_rmse_name, hw_rmse_name))		return false;
		
		re.eval(hw_model_name + "=HoltWinters(train.ts)");
		// HoltWinters fitted values start after the first period of 7, so column one is matched
		// with observations 8 to length; with length 14 both hold 7 values.
		re.eval(hw_rmse_name + "=rmse(fitted(" + hw_model_name + ")[,1]"+
				",trainData$value[8:" + Integer.toString(length) +"])");
		return true;
	}
	private static boolean TrainArimaModel(Rengine re, String model_id){
		String arima_model_name = "fit.arima".concat(model_id);
		String arima_rmse_name = "rmse.arima".concat(model_id);
		if( !re.assign(arima_model_name, arima_model_name))	return false;
		if( !re.assign(arima_rmse_name, arima_rmse_name))		return false;
		
		// auto.arima chooses the orders itself, and its fitted values cover the whole series, so
		// all of trainData$value is compared.
		re.eval(arima_model_name + "=auto.arima(train.ts)");
		re.eval(arima_rmse_name + "=rmse(fitted(" + arima_model_name + ")"+
				",trainData$value)");		
		return true;
	}
	
	/**
	 * 预测
	 * 
	 * @param: model_id		模型id
	 *     double featrue60	窗口60的统计信息
	 *     double featrue45	窗口45的统计信息
	 *     double featrue30	窗口30的统计信息
	 *     double featrue15	窗口15的统计信息
	 * @return: -1	预测失败
	 *     		>=0  预测结果
	 */
	public double Predict(String model_id, 
						double featrue60, 
						double featrue45,
						double featrue30,
						double featrue15,
						double multiplier){
		// 定义变量
		double lm_rmse = Double.POSITIVE_INFINITY;
		double nn_rmse = Double.POSITIVE_INFINITY;
		double hw_rmse = Double.POSITIVE_INFINITY;
		double arima_rmse = Double.POSITIVE_INFINITY;
		// This starts just below the infinite sentinel, so a disabled or untrained algorithm can
		// never be the minimum, while any finite RMSE can.
		double min_rmse = Double.MAX_VALUE;
		
		double[] featrue1_new = {featrue60};
		double[] featrue2_new = {featrue45};
		double[] featrue3_new = {featrue30};
		double[] featrue4_new = {featrue15};
		double pre = -1.0;
		
		// 0值预测
		if( value0_flag){
			pre = PredictModelValue0(re, model_id);
			// PredictModelValue0 gives 0 only for an id flagged as mostly zero, which returns
			// without consulting any model; otherwise it gives -1 and the models decide.
			if( pre == 0)	return pre;
		}
		
		// 初始化变量		
		if( !re.assign("featrue1_new", featrue1_new))	return -1.0;
		if( !re.assign("featrue2_new", featrue2_new))	return -1.0;
		if( !re.assign("featrue3_new", featrue3_new))	return -1.0;
		if( !re.assign("featrue4_new", featrue4_new))	return -1.0;
		
		if( glm_flag){
			lm_rmse = GetLmRmse(re, model_id);
			min_rmse = min_rmse < lm_rmse ? min_rmse : lm_rmse;		
		}

		if (net_flag) {
			nn_rmse = GetNetRmse(re, model_id);
			min_rmse = min_rmse < nn_rmse ? min_rmse : nn_rmse;		
		}
		
		if (holt_flag) {
			hw_rmse = GetHoltRmse(re, model_id);
			min_rmse = min_rmse < hw_rmse ? min_rmse : hw_rmse;		
		}
		
		if (arima_flag) {
			arima_rmse = GetArimaRmse(re, model_id);
			min_rmse = min_rmse < arima_rmse ? min_rmse : arima_rmse;		
		}
		
		// The lowest RMSE wins, and ties go to lm, then nn, then hw, then arima. With every
		// algorithm disabled or untrained, Double.MAX_VALUE matches no sentinel and the result is -1.
		if ( min_rmse == lm_rmse) {
			pre = PredictLm(re, model_id);
		} else if (min_rmse == nn_rmse) {
			pre = PredictNet(re, model_id);
		} else if (min_rmse == hw_rmse) {
			pre = PredictHolt(re, model_id);
			// The Holt and Arima forecasts are blended with multiplier; with multiplier 0.2 and a
			// forecast of 10 the result is 0.8*10 + 0.04 = 8.04.
			pre = (1 - multiplier)*pre + multiplier*multiplier;
		} else if (min_rmse == arima_rmse) {
			pre = PredictArima(re, model_id);
			pre = (1 - multiplier)*pre + multiplier*multiplier;	
		} else{
			pre = -1.0;
		}
		return pre;
	}
	private static double PredictModelValue0(Rengine re, String model_id){
		String model_0flag = "fit.value0.".concat(model_id);
		
		// pre is reset to -1 first, so a value left by an earlier call cannot be returned.
		re.eval("pre=-1");
		re.eval("if(" + model_0flag + "== 1){" +
				"pre=0" +
				"}");
		double preValue = re.eval("pre").asDouble();
		return preValue;
	}	
	private static double PredictLm(Rengine re, String model_id){
		String lm_model_name = "fit.lm".concat(model_id);
		// Predicts on a one-row frame whose columns carry the training feature names; asDouble
		// then takes its single value.
		re.eval("pre=predict(" + lm_model_name +
                ",data.frame(featrue1=featrue1_new,featrue2=featrue2_new" +
                ",featrue3=featrue3_new,featrue4=featrue4_new),level=0.95)");
		
		double preValue = re.eval("pre").asDouble();
		// Negative predictions are clamped to 0 here and in the other predictors, so only the
		// zero-value path or an unmatched model yields a value outside that range.
		preValue = preValue < 0 ? 0:preValue;
		return preValue;
	}
	
	private static double PredictNet(Rengine re, String model_id){
		String nn_model_name = "fit.nn".concat(model_id);
		re.eval("pre=predict(" + nn_model_name +
                ",data.frame(featrue1=featrue1_new,featrue2=featrue2_new" +
                ",featrue3=featrue3_new,featrue4=featrue4_new),level=0.95)");
		double preValue = re.eval("pre").asDouble();
		preValue = preValue < 0 ? 0:preValue;
		return preValue;
	}
	
	private static double PredictHolt(Rengine re, String model_id){
		String hw_model_name = "fit.hw".concat(model_id);
		// The second argument is n.ahead, so this forecasts one step past the training series; the
		// new features play no part.
		re.eval("pre=predict(" + hw_model_name +
                ",1)");
		double preValue = re.eval("pre").asDouble();
		preValue = preValue < 0 ? 0:preValue;
		return preValue;
	}
	
	private static double PredictArima(Rengine re, String model_id){
		String arima_model_name = "fit.arima".concat(model_id);
		// forecast comes from the forecast library loaded in start and dispatches to its Arima
		// method; h=1 forecasts a single step ahead.
		re.eval("pre=forecast(" + arima_model_name +
                ",h=1)$mean");
		double preValue = re.eval("pre").asDouble();
		preValue = preValue < 0 ? 0:preValue;
		return preValue;
	}
	
	private static double GetLmRmse(Rengine re, String model_id){
		String lm_rmse_name = "rmse.lm".concat(model_id);
		REXP rmse = re.eval(lm_rmse_name);
		// A null from eval maps to positive infinity, which Predict can never pick as the minimum.
		double ret = rmse == null ? Double.POSITIVE_INFINITY : rmse.asDouble();
		return ret;
	}
	private static double GetNetRmse(Rengine re, String model_id){
		String nn_rmse_name = "rmse.nn".concat(model_id);
		REXP rmse = re.eval(nn_rmse_name);
		double ret = rmse == null ? Double.POSITIVE_INFINITY : rmse.asDouble();
		return ret;
	}
	private static double GetHoltRmse(Rengine re, String model_id){
		String hw_rmse_name = "rmse.hw".concat(model_id);
		REXP rmse = re.eval(hw_rmse_name);
		double ret = rmse == null ? Double.POSITIVE_INFINITY : rmse.asDouble();
		return ret;
	}
	private static double GetArimaRmse(Rengine re, String model_id){
		String arima_rmse_name = "rmse.arima".concat(model_id);
		REXP rmse = re.eval(arima_rmse_name);
		double ret = rmse == null ? Double.POSITIVE_INFINITY : rmse.asDouble();
		return ret;
	}
}
