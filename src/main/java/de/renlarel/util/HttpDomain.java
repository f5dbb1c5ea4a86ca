package de.renlarel.util;

/**
 * The HttpDomain Class holds a host name of a http request.
 *
 * It is able to reduce the host to its second-level domain.
 *
 *
 */
public class HttpDomain {

	private String host;

	/**
	 * The constructor.
	 * @param host
	 * 			the host name, like www.example.com
	 */
	public HttpDomain(String host) {
		this.host = host;
	}

	/**
	 * getSecondLevelDomain
	 * @return the last two labels of the host, like example.com, or the host itself
	 * 			if it has fewer labels
	 */
	public String getSecondLevelDomain() {
		int last = this.host.lastIndexOf('.');
		if (last < 0) {
			return this.host;
		}
		return this.host.substring(this.host.lastIndexOf('.', last - 1) + 1);
	}
}
