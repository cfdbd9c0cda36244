/*
 * Repeatedly queries the patient index through the provider bean: each of pnum passes builds a
 * request map with a name, an ID number and one card, calls getMPI, and prints the result. The
 * bean lookup needs AppDomainContext to hold an application context already, which TestRpc1.main
 * sets up.
 */
import com.dallavan.mpi.server.rpc.IMPIProvider;

import ctd.spring.AppDomainContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Provider implements Runnable {
	
	int pnum =1;
	public Provider(int pnum){
		this.pnum = pnum;
	}
	@Override
	public void run() {
		for (int i = 0; i < pnum; i++) {
			long start = System.currentTimeMillis();
			IMPIProvider iMPIProvider =(IMPIProvider)AppDomainContext.getBean("mpi.mpiProvider");
			try {
				Map<String,Object> map = new HashMap<>();
				map.put("personName", "001 98");
				map.put("idCard", "110105199003070017");
				List<Map<String,Object>> cards =new ArrayList<>();
				Map<String,Object> card = new HashMap<>();
				card.put("cardNo", "253673");
				card.put("cardTypeCode", "01");
				cards.add(card);
				map.put("cards", cards );
				System.out.println(iMPIProvider.getMPI(map));;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Elapsed time covers the bean lookup, the call and the printing, and is printed even
			// when the call threw.
			System.out.println("quert------>"+(System.currentTimeMillis() - start));
		}
	}
}
