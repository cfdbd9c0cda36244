/*
 * Starts a load test: the Spring context loaded from service.xml at class initialisation is handed
 * to AppDomainContext, then one thread runs a Writer that submits a single record. avalge keeps a
 * running time total shared across threads.
 */
import ctd.spring.AppDomainContext;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TestRpc1 {
	static ApplicationContext appContext = new ClassPathXmlApplicationContext("service.xml");
	public static int num = 10;
	public static int pnum = 10;
	public static int wnum = 100;

	public static void main(String[] args) throws Exception {
		try {
			AppDomainContext app = new AppDomainContext();
			System.out.println(appContext);
			app.setApplicationContext(appContext);
			for (int i = 0; i < 1; i++) {
				String idCard = "110105199003070017";
				Writer r = new Writer(1,idCard);
				new Thread(r).start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static long runtime = 0;

	/**
	 * Synchronized so concurrent callers don't lose updates to runtime; the total is divided by
	 * 500 in whole numbers, e.g. 1499 prints 2.
	 */
	public static synchronized void avalge(long time) {
		runtime += time;
		System.out.println(runtime/500);
	}
}
