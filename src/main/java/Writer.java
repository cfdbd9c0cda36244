/*
 * Submits sample records to the patient index through the writer bean: each of wnum passes builds
 * a person map with the given ID number, a sexCode from CardId.getGender(idCard), a fixed birthday
 * and two type-04 cards. It calls submitMPI, then prints the result with the ID and the elapsed
 * milliseconds.
 */
import com.dallavan.mpi.server.rpc.IMPIWriter;
import com.dallavan.mpi.test.CardId;

import ctd.spring.AppDomainContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Writer implements Runnable {
	int wnum = 10;
	String idCard ;
	public Writer(int wnum,String idCard){
		this.wnum = wnum;
		this.idCard = idCard;
	}
	@Override
	public void run() {
		for (int i = 0; i < wnum; i++) {
			long start = System.currentTimeMillis();
			// The bean is fetched on each pass, so AppDomainContext must already hold a context
			// when run starts.
			IMPIWriter iMPIWriter =(IMPIWriter)AppDomainContext.getBean("mpi.mpiWriter");
			try {
				Map<String,Object> map = new HashMap<>();
				map.put("personName", "001");
				map.put("idCard", idCard);
				map.put("sexCode", CardId.getGender(idCard));
				map.put("birthday", "1998-10-10");
				List<Map<String,Object>> cards =new ArrayList<>();
				Map<String,Object> card = new HashMap<>();
				card.put("cardNo", "9999");
				card.put("cardTypeCode", "04");
				cards.add(card);
				Map<String,Object> card2 = new HashMap<>();
				card2.put("cardNo", "0");
				card2.put("cardTypeCode", "04");
				cards.add(card2);
				map.put("cards", cards );
				System.out.println(iMPIWriter.submitMPI(map)+"------>"+idCard);;
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("sub------>"+(System.currentTimeMillis() - start));
		}
	}
}
