/* Stand-in for the absent framework ctd.*: servlet base for file uploads, written from this project's callers. */
package ctd.mvc.controller.support;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.HttpServletBean;

/**
 * A servlet that hands every POST to {@link #fileUpload}. Servlet init-params are set as bean
 * properties of the subclass (e.g. fileUploadMaxSize=5M calls setFileUploadMaxSize("5M")).
 */
public abstract class FileUploader extends HttpServletBean {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		fileUpload(request, response);
	}

	/** Reads the multipart request and writes the response. */
	protected abstract void fileUpload(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
}
