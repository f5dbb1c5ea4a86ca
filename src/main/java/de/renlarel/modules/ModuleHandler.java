package de.renlarel.modules;

import de.renlarel.referer.RefererModule;

import java.io.IOException;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.HttpServer;
import org.mortbay.http.handler.AbstractHttpHandler;

/**
 * The ModuleHandler extends the AbstractHttpHandler Class of Jetty.
 *
 * This class hands every http request to the analyze method of its module,
 * and starts the program.
 *
 *
 */
public class ModuleHandler extends AbstractHttpHandler {

	private Module module;

	/**
	 * The constructor.
	 * @param module
	 * 			the module that gets every request
	 */
	public ModuleHandler(Module module) {
		this.module = module;
	}

	/**
	 * handle
	 * Passes the request and the response to the module. No page is written here.
	 *
	 * @see org.mortbay.http.HttpHandler#handle(java.lang.String, java.lang.String, org.mortbay.http.HttpRequest, org.mortbay.http.HttpResponse)
	 */
	@Override
	public void handle(String pathInContext, String pathParams, HttpRequest request, HttpResponse response)
			throws HttpException, IOException {
		this.module.analyze(request, response);
	}

	/**
	 * main
	 * Initializes the RefererModule and starts the http server in the context /.
	 * The module is terminated when the program stops.
	 *
	 * @param args
	 * 			the port, 8080 if none is given
	 */
	public static void main(String[] args) throws Exception {
		int port = 8080;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}

		final Module module = new RefererModule();
		module.initialize();

		HttpServer server = new HttpServer();
		server.addListener(":" + port);
		HttpContext context = server.addContext("/");
		context.addHandler(new ModuleHandler(module));
		server.start();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				module.terminate();
			}
		});
	}
}
