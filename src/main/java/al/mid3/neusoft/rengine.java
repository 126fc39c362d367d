/*
 * Keeps one process-wide R engine, which is created or reattached lazily. Destroying it only
 * clears the reference.
 */
package al.mid3.neusoft;

import org.rosuda.JRI.Rengine;

public class rengine {
	// 进程内唯一的R引擎
	private static Rengine re;
	
	public static Rengine getRegineInstance(){
		if( re == null){
			// R在一个进程中只能初始化一次, end之后再start时取回同一个引擎
			re = Rengine.getMainEngine();
			if( re == null)
				re = new Rengine(new String[]{"--vanilla"}, false, null);
			// If R never becomes ready, null is returned and the next call tries again.
			if( !re.waitForR())
				re = null;
		}
		return re;
	}
	public static void destroyRegineInstance(){
		re = null;
	}
}
