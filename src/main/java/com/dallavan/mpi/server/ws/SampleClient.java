/*
 * Sends one MPI request to the web service and holds sample request payloads. main builds the
 * service URL from the mpi.address system property, falling back to a local host and port when it
 * is unset. It then sends the XML from getXML as the only argument of the remote execute
 * operation, as a blocking Axis2 RPC call, and ignores the reply. getMpi and getBatchSubmitMPI
 * build other request bodies in the same action/client/person layout. delete empties a SolrCloud
 * collection.
 */
package com.dallavan.mpi.server.ws;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrServer;

public class SampleClient {
	
	public static void main(String[] args) throws SolrServerException, IOException {
		
		RPCServiceClient client = new RPCServiceClient();
		// The address is assembled at run time, so the target host can be changed with
		// -Dmpi.address=host:port and no rebuild; the fixed suffix points at the service's WSDL
		// location.
		StringBuilder sb = new StringBuilder("http://");
		sb.append(System.getProperty("mpi.address", "127.0.0.1:8080"));
		sb.append("/BS-MPI3.0/services/mpiService?wsdl");
		EndpointReference targetEpr = new EndpointReference(sb.toString()); 
		  
		client.setTargetEPR(targetEpr); 
		String xml= getXML();
		// Axis2 uses this array to turn the reply back into Java objects; one String entry matches
		// WSMPIService.execute, which always hands back a single built response string for the
		// exceptions it catches.
		Class[] returnType = { String.class}; 
		Object[] parameters = { xml }; 
		// The namespace and local name must match the operation the service exposes; "execute"
		// corresponds to WSMPIService.execute(String), which receives the xml as its one
		// parameter.
		QName method = new QName("http://ws.server.mpi.dallavan.com", "execute");
		client.invokeBlocking(method, parameters, returnType);
	}
	
	private static void delete() throws SolrServerException, IOException {
		// CloudSolrServer takes a ZooKeeper address here, read from mpi.zkAddress with a local
		// fallback. The match-all query removes every document in collection core1, and commit
		// makes the removal visible to searches.
		CloudSolrServer server = new CloudSolrServer(System.getProperty("mpi.zkAddress", "127.0.0.1:9080"));
		server.setDefaultCollection("core1");
		server.deleteByQuery("*:*");
		server.commit();
	}
	
	public static String getMpi(){
		// A getMPI query that names a person only by a card; for any action other than
		// batchSubmitMPI, WSMPIService.execute passes the parsed person element on as the request
		// data.
		String xml = "<request action=\"getMPI\" client=\"179\">" +
				"<person>" +
					"<cards>" +
						"<card>" +
							"<cardTypeCode>*</cardTypeCode>" +
							"<cardNo>A008</cardNo>" +
						"</card>" +
					"</cards>" +
				"</person>" +
				"</request>";
		return xml;
	}
	
	
	
	 protected static String getBatchSubmitMPI() {
		// The batch="true" attribute makes WSMPIService send the whole persons list to
		// executeRequest in one call. With any other value, or none, each person is submitted on
		// its own as submitMPI.
		String xml = "<request action=\"batchSubmitMPI\" batch=\"true\" client=\"179\">" +
				"<persons>" +
					"<person>" +
						"<birthday>2009-10-23 10:19:37</birthday>" +
						"<bloodTypeCode>1</bloodTypeCode>" +
						"<educationCode>10</educationCode>" +
						"<address>杭州</address>" +
						"<insuranceCode>1</insuranceCode>" +
						"<maritalStatusCode>2</maritalStatusCode>" +
						"<personName>赵子龙</personName>" +
						"<idCard>110101198001010011</idCard>" +
						"<cardNo>A9087631</cardNo>" +
						"<nationalityCode>01</nationalityCode>" +
						"<nationCode>01</nationCode>" +
						"<registeredPermanent>11</registeredPermanent>" +
						"<rhBloodCode>4</rhBloodCode>" +
						"<sexCode>1</sexCode>" +
						"<startWorkDate>2009-10-23</startWorkDate>" +
						"<workCode>2</workCode>" +
						"<workPlace>示例公司</workPlace>" +
						"<insuranceType>1</insuranceType>" +
						"<contactNo>13800000000</contactNo>" +
						"<addresses>" +
							"<addr>" +
								"<addressTypeCode>xx</addressTypeCode>" +
								"<address>浙江杭州</address>" +
								"<postalCode>310023</postalCode>" +
							"</addr>" +
						"</addresses>" +
						"<contactWays>" +
							"<contactWay>" +
								"<contactTypeCode>01</contactTypeCode>" +
								"<contactNo>778899002</contactNo>" +
							"</contactWay>" +
						"</contactWays>" +
						"<certificates>" +
							"<certificate>" +
								"<certificateTypeCode>01</certificateTypeCode>" +
								"<certificateNo>110101199001010022</certificateNo>" +
							"</certificate>" +
						"</certificates>" +
						"<cards>" +
							"<card>" +
								"<cardTypeCode>01</cardTypeCode>" +
								"<cardNo>9080700</cardNo>" +
								"<cardCode>324123123</cardCode>" +
								"<createTime>2009-10-23</createTime>" +
								"<createUnit>unit</createUnit>" +
								"<createUser>王</createUser>" +
								"<validTime>2009-10-23</validTime>" +
							"</card>" +
						"</cards>" +
						"<contacts>" +
							"<contact>" +
								"<certificateTypeCode>01</certificateTypeCode>" +
								"<certificateNo>110101199001010022</certificateNo>" +
								"<contactName>王元姬</contactName>" +
							"</contact>" +
						"</contacts>" +
						"<localInfos>" +
							"<localInfo>" +
								"<sourceId>HIS</sourceId>" +
								"<localId>00901</localId>" +
								"<manageUnit>001</manageUnit>" +
							"</localInfo>" +
						"</localInfos>" +
					"</person>" +
				"</persons>" +
			"</request>";
		return xml;
	}
	 
	protected static String getXML() {
		// A single submitMPI request that already carries an mpiId. It has no create attribute, so
		// WSMPIService parses a missing value and createWhenNull ends up false.
		String xml = "<request action=\"submitMPI\" client=\"179\">" +
				"<person>" +
					"<mpiId>a5507fa8495543bc9779b374d7284179</mpiId>" +
					"<birthday>2009-10-23 10:19:37</birthday>" +
					"<bloodTypeCode>1</bloodTypeCode>" +
					"<educationCode>10</educationCode>" +
					"<address>杭州</address>" +
					"<insuranceCode>1</insuranceCode>" +
					"<maritalStatusCode>2</maritalStatusCode>" +
					"<personName>赵子龙2</personName>" +
					"<idCard>110101800101001</idCard>" +
					"<cardNo>A9087631</cardNo>" +
					"<nationalityCode>01</nationalityCode>" +
					"<nationCode>01</nationCode>" +
					"<registeredPermanent>11</registeredPermanent>" +
					"<rhBloodCode>4</rhBloodCode>" +
					"<sexCode>2</sexCode>" +
					"<startWorkDate>2009-10-23 10:19:37</startWorkDate>" +
					"<workCode>2</workCode>" +											
					"<addresses>" +
						"<address>" +
							"<addressTypeCode>xx</addressTypeCode>" +
							"<addr>浙江杭州</addr>" +
							"<postalCode>310023</postalCode>" +
						"</address>" +
					"</addresses>" +
					"<contactWays>" +
						"<contactWay>" +
							"<contactTypeCode>01</contactTypeCode>" +
							"<contactNo>778899002</contactNo>" +
						"</contactWay>" +
					"</contactWays>" +
					"<cards>" +
						"<card>" +
						"<cardCode>444</cardCode>" +
							"<cardTypeCode>02</cardTypeCode>" +
							"<cardNo>9080700</cardNo>" +
							"<createTime>2009-10-23 10:19:37</createTime>" +
							"<createUnit>unit</createUnit>" +
							"<createUser>王</createUser>" +
							"<status>0</status>" +
							"<validTime>2009-10-23 10:19:37</validTime>" +
						"</card>" +
					"</cards>" +
					"<cardId>0000000000123456</cardId>" +
				"</person>" +
				"</request>";
		return xml;
	}
}
