/*
 * Serves a patient photo as raw bytes for the mpiId request parameter. init reads the photo
 * directory and the default file name from servlet init parameters, falling back to photos and
 * default.jpg. GET requests are handled the same way as POST. doPost loads the MPI_Photos entity
 * through a Hibernate session and streams the default image file when no photo comes back.
 */
package com.dallavan.mpi.photos;

import ctd.util.AppContextHolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class PhotosServlet extends HttpServlet {
   
	private static final long serialVersionUID = 1621363867062865123L;

    /**
     * Static, so the values init resolves once at startup are shared by every instance.
     */
    private static String tempDirectory;
    
    private static String defaultPhoto;  
    
    public void init() throws ServletException {  
       
        String tempPath = getServletConfig().getInitParameter(  
                "tempDirectory");
        if(StringUtils.isEmpty(tempPath)){
        	tempPath="photos";
        }
        // Resolved to an absolute disk path under the web application so that the default photo
        // can be opened as a File.
        tempDirectory = getServletContext().getRealPath(tempPath);
        defaultPhoto=getServletConfig().getInitParameter("defaultPhoto");
        if(StringUtils.isEmpty(defaultPhoto)){
        	defaultPhoto="default.jpg";
        }
    }
     
    protected void doGet(HttpServletRequest req, HttpServletResponse res)  
            throws ServletException, IOException {  
        doPost(req, res);  
    }  
  
    protected void doPost(HttpServletRequest req, HttpServletResponse res)  
            throws ServletException, IOException {  
        String id = req.getParameter("mpiId");
        InputStream in =getPhoto(id);
        if(in==null){
        	//使用默认照片
        	File photo=new File(tempDirectory+"//"+defaultPhoto);
        	in=new FileInputStream(photo);
        }
        OutputStream out = res.getOutputStream();  
     
        // Copies in 1 KB chunks and writes only the c bytes actually read, so a final partial read
        // of 300 bytes writes 300 bytes, not 1024.
        byte[] buffer = new byte[1024];  
        int c;  
        while ((c = in.read(buffer)) > -1) {  
            out.write(Arrays.copyOf(buffer, c));  
        }  
        out.close();  
        in.close();  
     
    }
    
    @SuppressWarnings("unchecked")
	private InputStream getPhoto(String mpiId){
		// A null id, or one shorter than 32 characters, skips the database and yields null, which
		// leads to the default photo.
		if(mpiId !=null && mpiId.length()>=32){
			SessionFactory sessionFactory= AppContextHolder.getBean("mySessionFactory", SessionFactory.class);
			Session session =sessionFactory.openSession();
			// MPI_Photos is fetched by entity name, and the result is cast to a Map keyed by
			// property name.
			Map<String,Object> photo =(Map<String, Object>) session.get("MPI_Photos", mpiId);
			if(photo==null){
				session.close();
				return null;
			}
			Blob blob= (Blob) photo.get("photo");
			try {
				// The whole blob is copied into memory before finally closes the session, so the
				// returned stream stays readable afterwards; blob positions start at 1.
				return new ByteArrayInputStream(blob.getBytes(1, (int) blob.length()));
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				session.close();
			}
		}
		return null;
	}
    
}
