/*
 * Exercises photo storage end to end against the running test server. Photos go in through the
 * writer's savePhotos and uploadPhotos, or through a multipart POST to /upload. They come back
 * through the provider's getPhotos and getPhotosUrl, or through a GET of /photos. Each test first
 * creates a person with submitMPI and keys every store and read by the returned mpiId. The /upload
 * path needs a client that has passed /logon.jsonRequest first, and one test counts open database
 * connections around uploads through its own Hibernate session.
 */
package com.dallavan.mpi.photos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.hibernate.Session;
import org.junit.Test;
import org.springframework.util.StreamUtils;

import com.dallavan.mpi.TestDb;
import com.dallavan.mpi.TestServer;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.server.rpc.IMPIProvider;
import com.dallavan.mpi.server.rpc.IMPIWriter;

/**
 * A person's photo: stored through RPC (savePhotos, uploadPhotos) or the upload servlet
 * (/upload, for a logged-on user), read through RPC (getPhotos, getPhotosUrl) and PhotosServlet.
 */
public class PhotosTest {

	/**
	 * Bound that the oversize tests go one byte past: 5 << 20 is 5,242,880 bytes, so LIMIT + 1 is
	 * 5,242,881.
	 */
	private static final int LIMIT = 5 << 20;

	private static IMPIWriter writer() throws Exception {
		return TestServer.rpc("mpiWriter", IMPIWriter.class);
	}

	private static IMPIProvider provider() throws Exception {
		return TestServer.rpc("mpiProvider", IMPIProvider.class);
	}

	private static String person(String personName, String idCard) throws Exception {
		// Registers a new person and returns the mpiId taken from the answer map; the cast expects
		// a String there.
		return (String) writer().submitMPI(TestServer.map("personName", personName, "idCard", idCard)).get("mpiId");
	}

	private static byte[] photoServlet(String mpiId) throws Exception {
		// Element 1 of the array from TestServer.http is taken as the response body. No status is
		// checked here, so a failed GET surfaces only as a byte mismatch in the caller.
		return (byte[]) TestServer.http("GET", "/photos?mpiId=" + mpiId, null, null)[1];
	}

	/** The JSON answer of a multipart upload of the mpiId's photo. */
	private static String upload(HttpClient client, String mpiId, byte[] photo) throws Exception {
		MultipartEntity form = new MultipartEntity();
		// The mpiId travels as the fileName part, and the photo bytes as the file part named
		// photo.jpg.
		form.addPart("fileName", new StringBody(mpiId));
		form.addPart("file", new ByteArrayBody(photo, "photo.jpg"));
		HttpPost post = new HttpPost(TestServer.BASE + "/upload");
		post.setEntity(form);
		// Returns the body whatever the HTTP status, so callers judge success by the code inside
		// the JSON.
		return EntityUtils.toString(client.execute(post).getEntity());
	}

	/** A client signed on as admin through the JSON requests' logon. */
	private static HttpClient logon() throws Exception {
		// DefaultHttpClient keeps cookies, so passing this same instance to upload sends along
		// whatever session the logon answer set.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(TestServer.BASE + "/logon.jsonRequest");
		post.setEntity(new StringEntity("{\"serviceId\":\"logon\",\"uid\":\"admin\",\"pwd\":\"admin\"}", ContentType.APPLICATION_JSON));
		String answer = EntityUtils.toString(client.execute(post).getEntity());
		// Fails with the whole answer as the message when it lacks "code":200.
		assertTrue(answer, answer.contains("\"code\":200"));
		return client;
	}

	@Test
	public void savedPhotoComesBackThroughGetPhotosAndThePhotoUrl() throws Exception {
		String mpiId = person("照片甲", "330106196101010089");
		byte[] photo = "photo-saved".getBytes(StandardCharsets.UTF_8);
		writer().savePhotos(mpiId, photo);
		assertArrayEquals(photo, (byte[]) provider().getPhotos(TestServer.map("mpiId", mpiId)).get("photo"));
		String url = provider().getPhotosUrl(mpiId);
		assertEquals(TestServer.BASE + "/photos?mpiId=" + mpiId, url);
		// Reads the URL with a plain stream, so the servlet must serve the same bytes that the RPC
		// read returned.
		assertArrayEquals(photo, StreamUtils.copyToByteArray(new URL(url).openStream()));
	}

	@Test
	public void uploadPhotosStoresEachPhoto() throws Exception {
		String mpiId = person("照片乙", "330106196101010097");
		byte[] photo = "photo-uploaded".getBytes(StandardCharsets.UTF_8);
		writer().uploadPhotos(Arrays.asList(TestServer.map("mpiId", mpiId, "photo", photo)));
		assertArrayEquals(photo, photoServlet(mpiId));
	}

	@Test
	public void personWithoutPhotoGetsThePlaceholder() throws Exception {
		String mpiId = person("照片丙", "33010619610101010X");
		// With no stored photo, getPhotos gives null while the servlet serves default.jpg; that
		// file is read relative to the working directory.
		assertNull(provider().getPhotos(TestServer.map("mpiId", mpiId)));
		assertArrayEquals(Files.readAllBytes(new File("src/main/webapp/photos/default.jpg").toPath()), photoServlet(mpiId));
	}

	@Test
	public void savePhotosRefusesAMissingOrOversizePhoto() throws Exception {
		// Two refused inputs: null, and LIMIT + 1 zero bytes. The fixed mpiId belongs to no person
		// created here, and the test checks only the code 4000.
		for (byte[] photo : new byte[][] { null, new byte[LIMIT + 1] }) {
			try {
				writer().savePhotos("0123456789abcdef0123456789abcdef", photo);
				// Reached only if savePhotos returns normally.
				fail("accepted");
			} catch (MPIServiceException e) {
				assertEquals(4000, e.getCode());
			}
		}
	}

	@Test
	public void loggedOnUserUploadsAPhoto() throws Exception {
		String mpiId = person("照片丁", "330106196101010118");
		byte[] photo = "photo-posted".getBytes(StandardCharsets.UTF_8);
		String answer = upload(logon(), mpiId, photo);
		assertTrue(answer, answer.contains("\"code\":200"));
		assertArrayEquals(photo, photoServlet(mpiId));
	}

	@Test
	public void uploadsCloseTheirDatabaseSessions() throws Exception {
		String mpiId = person("照片己", "330106196101010134");
		HttpClient client = logon();
		int before = connections();
		for (int i = 0; i < 3; i++) {
			upload(client, mpiId, new byte[1]);
		}
		// Three uploads that each left a connection open would add three, so any smaller rise
		// passes.
		assertTrue(connections() < before + 3);
	}

	/** The open connections to the test database. */
	private static int connections() throws Exception {
		Session s = TestDb.sessionFactory().openSession();
		try {
			// Counts the database server's process-list rows on the current schema. The probe's
			// own session is counted in both calls, so it cancels out of the comparison.
			return ((Number) s.createSQLQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB = DATABASE()").uniqueResult()).intValue();
		} finally {
			// Closing in finally keeps this probe from inflating the next count.
			s.close();
		}
	}

	@Test
	public void uploadWithoutLogonIsRefused() throws Exception {
		// A fresh client carries no logon, so the answer must hold both code 403 and NotLogon.
		String answer = upload(new DefaultHttpClient(), "0123456789abcdef0123456789abcdef", new byte[1]);
		assertTrue(answer, answer.contains("\"code\":403") && answer.contains("NotLogon"));
	}

	@Test
	public void oversizeUploadIsRefused() throws Exception {
		String mpiId = person("照片戊", "330106196101010126");
		String answer = upload(logon(), mpiId, new byte[LIMIT + 1]);
		// The size refusal comes back as a JSON 403 carrying the size message, and the next line
		// checks that nothing was stored for the person.
		assertTrue(answer, answer.contains("\"code\":403") && answer.contains("exceeds its maximum permitted size"));
		assertNull(provider().getPhotos(TestServer.map("mpiId", mpiId)));
	}
}
