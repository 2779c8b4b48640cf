/*
 * Minimal HTTP/1.1 client over a plain socket that keeps one connection, a cookie jar and the last
 * response per instance. doGet and doPost open or reuse the socket through reopen, build the
 * request line and headers with request, write them, then call receive, which parses the reply
 * into code, headers and body and merges Set-Cookie values into cookies. followRedirect repeats
 * GETs along Location headers and hands over to an HTTPS instance when the scheme changes. The
 * headers field holds the outgoing request headers until receive replaces it with the response's,
 * so getHeader after a call reads the response.
 */
package com.zalnodex.tyres;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class HTTP {
    public static final String requestGet = "GET", requestProto = "HTTP/1.1", protocolDelim = "://",
    		headerHost = "Host", headerUserAgent = "User-Agent", headerConnection = "Connection", 
    		headerSetCookie = "Set-Cookie", headerCookie = "Cookie", headerContentLength = "Content-Length",
    		headerTransferEncoding = "Transfer-Encoding", headerReferer = "Referer",
    		standardPathSeparator = "/",
    		requestPost = "POST", urlQueryStart = "?",
    		headerExpect = "Expect", headerValueContinue = "100-continue", headerLocation = "Location",
    		headerContentEncoding = "Content-Encoding";
	
	/**
	 * HTTPS declares its own defaultPort, and static fields do not override, so code in this class
	 * naming defaultPort means 80.
	 */
	public static final int defaultPort = 80;
	public static final String urlProtocolSpec = "http://";

	Socket socket = null;
	String host = null;
	int port = defaultPort;
	/**
	 * Cookie jar from name to value, sorted by name so the Cookie header lists them in that order;
	 * the copy constructors share this map object with rhs.
	 */
	Map cookies = new TreeMap();
    int code = 0;
    /**
     * Request headers while a request is built, in case-sensitive order, then the last response's
     * headers, looked up case-insensitively, after receive; getHeader and setHeader need it
     * non-null.
     */
    private Map headers = null;
    /**
     * Decoded response body, or null when the response carried none.
     */
    String body = null;
    InputStream in = null;
    OutputStream out = null;

	public HTTP(String host, int port) {
		this.host = host;
		this.port = port;
	}
	
	/**
	 * Starts with a copy of initCookies' entries, so later puts into either map do not reach the
	 * other.
	 */
	public HTTP(String host, int port, Map initCookies) {
	    this.host = host;
		this.port = port;
		cookies.putAll(initCookies);
	}
	
	/**
	 * Copies target and last response state but not the socket or streams, so the copy opens its
	 * own connection on first use; cookies and headers are the same map objects as in rhs.
	 */
	public HTTP(HTTP rhs) {
	    this.host = rhs.host;
	    this.port = rhs.port;
	    this.cookies = rhs.cookies;
	    this.code = rhs.code;
	    this.headers = rhs.headers;
	    this.body = rhs.body;
	}
	
	/**
	 * Used when a redirect switches scheme: with defaultPort true the copy targets port 80 instead
	 * of rhs's port.
	 */
	public HTTP(HTTP rhs, boolean defaultPort) {
        this.host = rhs.host;
        this.port = defaultPort ? HTTP.defaultPort : rhs.port;
        this.cookies = rhs.cookies;
        this.code = rhs.code;
        this.headers = rhs.headers;
        this.body = rhs.body;
    }
	
	public void doPost(String url, String content) throws IOException {
        // reopen runs before headers is replaced, so its reuse check sees the previous response's
        // Connection header.
        reopen();
        headers = new TreeMap();
        setHeader(headerHost, host);
        setHeader(headerExpect, headerValueContinue);
        // Content-Length is content.length(), a character count, which equals the bytes written
        // when content is ASCII such as formEncode output.
        String post = request(requestPost, url) + "Content-Type: application/x-www-form-urlencoded\r\n"
        		+ headerContentLength + ": " + content.length() + "\r\n\r\n";
        PrintWriter pw = new PrintWriter(out);
        pw.print(post);
        pw.flush();
        // Reads the interim 100 reply, or the final reply if the server answered at once.
        receive(in);
        if(code() != 100) {
            close();	// the server gave its final answer before the body: it is not sent
            return;
        }
        // After 100 Continue the body goes out on the same connection and the final response
        // overwrites code, headers and body.
        pw.print(content);
        pw.flush();
        receive(in);
    }
	
	public void doGet(String url) throws IOException {
	    reopen();
	    headers = new TreeMap();
	    setHeader(headerHost, host);
	    String get = request(requestGet, url) + "\r\n";
	    PrintWriter pw = new PrintWriter(out);
	    pw.print(get);
	    pw.flush();
	    receive(in);
	}

	/**
	 * Returns the instance holding the final response, which is this unless the scheme changed.
	 * Each level fetches at most one Location and then recurses with sanity - 1 whatever the code
	 * was, returning this at 0, so a non-redirect code only counts sanity down without network
	 * traffic.
	 */
	public HTTP followRedirect(int sanity) throws Exception {
		HTTP result = this;
		if(sanity > 0) {
            int code = code();
            // 302 found, 301 moved permanently, 303 see other, 307 temporary redirect
            if(code == 302
               || code == 301
               || code == 303
               || code == 307) {
                String location = getHeader(headerLocation);
                int protopos = location.indexOf(HTTP.protocolDelim);
                if(protopos > 0) {
                    String proto = location.substring(0, protopos + HTTP.protocolDelim.length());
                    int pathpos = location.indexOf('/', protopos + HTTP.protocolDelim.length());
                    if(pathpos < 0) {	// no path after the host: its root
                        location += HTTP.standardPathSeparator;
                        pathpos = location.length() - 1;
                    }
                    int portpos = location.indexOf(':', protopos + HTTP.protocolDelim.length());
                    // newport is 0 when no ':' sits between host and path, meaning keep the
                    // current port or use the scheme default.
                    int newport = (portpos > 0) && (portpos < pathpos) ? 
                        Integer.parseInt(location.substring(portpos + 1, pathpos)) : 0;
                    String newhost = location.substring(protopos + HTTP.protocolDelim.length(), newport > 0 ? portpos : pathpos);
                    location = location.substring(pathpos);
                    // On a changed target the old socket is closed but left set, so reopen sees
                    // isClosed and connects to the new host and port.
                    if(!this.host.equals(newhost) || (this.port != newport)) {
                        this.host = newhost;
                        this.port = newport > 0 ? newport : this.port;
                        if(this.socket != null)
                            this.socket.close();
                    }
                    // switching protocol: let a connection of the other kind follow the redirect
                    if(!typeProtocol().equals(proto)) {
                        // The new instance copied headers, so it re-reads the same Location, finds
                        // its scheme matching and performs the GET itself; sanity is not decreased
                        // for the switch, and newport 0 selects the new scheme's default port.
                        if(HTTP.urlProtocolSpec.equals(proto))
                            return new HTTP(this, newport == 0).followRedirect(sanity);
                        if(HTTPS.urlProtocolSpec.equals(proto))
                            return new HTTPS(this, newport == 0).followRedirect(sanity);
                    }
                }
                // Reached for a same-scheme or relative redirect; Host comes from the possibly
                // updated host field.
                reopen();
                PrintWriter pw = new PrintWriter(out);
                headers = new TreeMap();
                setHeader(headerHost, host);
                String get = request(requestGet, location) + "\r\n";
                pw.print(get);
                pw.flush();
                receive(in);
            }
            // Recursing after the fetch lets a redirect chain continue until a non-redirect code
            // or sanity 0.
            result = followRedirect(sanity - 1);
        }	
	    return result;
	}

	public HTTP followRedirect() throws Exception {
	    // Seven levels allow up to seven same-scheme redirect fetches before the current response
	    // is returned.
	    return followRedirect(7);	// for sanity
	}
	
	public void close() throws IOException {
	    if(socket != null) {
            socket.close();
            // Clearing the field makes the next reopen connect afresh.
            socket = null;
        }
    }
    
    /**
     * Reuses the open socket unless it is closed or half shut down, or the previous response had
     * any Connection header, keep-alive included, in which case it reconnects; headers is non-null
     * whenever socket is set after a request.
     */
    protected void reopen() throws IOException {
        if(socket != null
            && (socket.isClosed() || socket.isInputShutdown() || socket.isOutputShutdown()
                || (getHeader(headerConnection) != null))) {
                socket.close();
            socket = null;
        }
        if(socket == null) {
            socket = new Socket(host, port);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
    }
    
	/**
	 * Parses one response: status line, headers up to the blank line, then a body sized by
	 * Content-Length, or chunked, and otherwise empty because nothing is read to end of stream.
	 */
	protected void receive(InputStream in) throws IOException {
        String line = readLine(in);
        StringTokenizer st = new StringTokenizer(line);
        if(!st.hasMoreTokens())
            throw new IOException("no tokens found in [" + line + "]");
        String proto = st.nextToken();
        // The code changes only when the first token starts with HTTP/; otherwise the previous
        // code stays.
        if(proto.startsWith("HTTP/"))
            code = Integer.parseInt(st.nextToken());
        // A repeated header keeps its last value.
        headers = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        while(((line = readLine(in)) != null) && !"".equals(line)) {
            int pos = line.indexOf(':');
            // A line with no colon ends header parsing; it and the remaining lines up to the blank
            // line are printed to standard output.
            if(pos < 0) {
                do
                    System.out.println(line);
                while(((line = readLine(in)) != null) && !"".equals(line));
                break;
            }
            String key = line.substring(0, pos).trim();
            String val = line.substring(pos + 1).trim();
            headers.put(key, val);
            // Only the first name=value of each Set-Cookie is kept, replacing any cookie of that
            // name.
            if(headerSetCookie.equalsIgnoreCase(key))
                cookies.putAll(parseCookies(val));
        }
        byte[] bodybuf = new byte[0];
        String len = getHeader(headerContentLength);
        if(len != null) {
            int clen = Integer.parseInt(len);
            if(clen < 0)
                throw new IOException("invalid content length [" + len + "]");
            // readBytes returns fewer than clen bytes if the stream ends early.
            bodybuf = readBytes(in, clen);
        }
        else {
        	if("chunked".equals(getHeader(headerTransferEncoding))) {
        		ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        		int isize;
        		// The zero-size chunk ends the loop after one more line is consumed.
        		do {
                    String csize = readLine(in);
                    int cpos = csize.indexOf(";");
                    if(cpos >= 0)
                        csize = csize.substring(0, cpos);
                    isize = Integer.parseInt(csize, 16);                
                    if(isize < 0)
                        throw new IOException("invalid chunk size [" + csize + "]");
                    if(isize > 0)
                        chunks.write(readBytes(in, isize));
                    readLine(in);	// CRLF separator
        		} while(isize > 0);
        		bodybuf = chunks.toByteArray();
            }
        }
        // Decompression applies only when Content-Encoding is exactly gzip; the result is decoded
        // as UTF-8 like plain bodies.
        if("gzip".equals(getHeader(headerContentEncoding))) {
        	InputStream inf = new GZIPInputStream(new ByteArrayInputStream(bodybuf));
        	ByteArrayOutputStream outf = new ByteArrayOutputStream();
        	int b;
        	while((b=inf.read()) >= 0)
        		outf.write(b);
        	body = outf.toString("UTF-8");
        }
        else if(bodybuf.length > 0)
            body = new String(bodybuf, "UTF-8");
        else
        	body = null;
    }

	/**
	 * Loops because one read may deliver less than asked; returns fewer bytes at end of stream and
	 * an empty array for length 0.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length, red;
		while(remaining > 0 && (red = in.read(chunk, 0, Math.min(chunk.length, remaining))) > 0) {
			buf.write(chunk, 0, red);
			remaining -= red;
		}
		return buf.toByteArray();
	}

	public static final String httpamp = "&amp;", paramDelim = "&";
	
    /**
     * Keeps letters, digits (Unicode ones too) and underscore; any other char becomes % plus its
     * code in uppercase hex, zero-padded below 16, so space gives %20 and newline %0A, while codes
     * above 255 give more than two digits. Null in, null out.
     */
    public static String escapeQueryParam(String instr) {
        if(instr != null) {
            StringBuffer result = new StringBuffer();
            int len = instr.length();
            for(int i = 0; i < len; ++i) {
                char c = instr.charAt(i);
                if(Character.isLetterOrDigit(c) || (c == '_'))
                    result.append(c);
                else 
                    result.append((c < 16 ? "%0" : "%") + Integer.toString(c, 16).toUpperCase());
            }
            return result.toString();
        }
        return null;
    }

    /**
     * Values may be Object[], giving one key=value per element with null arrays skipped, or any
     * other object, handled in the ClassCastException branch as a single pair: a -> [1, 2] and b
     * -> "x y" give a=1&a=2&b=x%20y. Returns null when nothing was written.
     */
    public static String makeQueryString(Map params) {
        StringBuffer result = new StringBuffer();
        boolean first = true;
        Iterator it = params.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            try {
                Object[] ob = (Object[])params.get(key);
                key = escapeQueryParam(key);
                if(ob != null) {
                    for(int i = 0; i < ob.length; ++i) {
                        if(!first)
                            result.append(HTTP.paramDelim);
                        first = false;
                        String val = escapeQueryParam(ob[i].toString());
                        result.append(key + "=" + val);
                    }
                }
            }
            catch(ClassCastException e) {
                // key is still unescaped here because the cast failed before the reassignment.
                Object val = params.get(key);
                if(!first)
                    result.append(HTTP.paramDelim);
                first = false;
                result.append(escapeQueryParam(key) + "=" + escapeQueryParam(val.toString()));
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    /**
     * One hidden input per array element; values are escaped with escapeQueryParam, names go in as
     * they are, and every value must be an Object[] or null.
     */
    public static String makeFormQueryFields(Map params) {
        StringBuffer result = new StringBuffer();
        Iterator it = params.keySet().iterator();
        while(it.hasNext()) {
            String key = (String)it.next();
            Object[] ob = (Object[])params.get(key);
            if(ob != null) {
                for(int i = 0; i < ob.length; ++i) {
                    String val = escapeQueryParam(ob[i].toString());
                    result.append("<input type=\"hidden\" name=\"" + key + "\" value=\""
                        + val + "\" />\n");
                }
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }


    /**
     * Replaces non-overlapping occurrences left to right: replace("a&amp;b", "&amp;", "&") gives
     * a&b.
     */
    public static String replace(String instr, String original, String substitute) {
        if(instr != null) {
            StringBuffer result = new StringBuffer();
            int start = 0, olen = original.length();
            int ref;
            while((ref=instr.indexOf(original, start)) >= 0) {
                result.append(instr.substring(start, ref) + substitute);
                start = ref + olen;
            }
            if(start < instr.length())
                result.append(instr.substring(start, instr.length()));
            return result.toString();
        }
        return null;
    }

    /**
     * Parses the query after the first ? into name to String[], first turning &amp; into & so
     * HTML-escaped separators split too. Values are URL-decoded as UTF-8, names are not, and pairs
     * without = are skipped: /p?x=1&amp;x=2&y=a%20b gives x -> [1, 2], y -> [a b]. No ? gives an
     * empty map.
     */
    public static Map getParameterMap(String url) throws Exception {
        Map result = new TreeMap();
        String normalized = replace(url, httpamp, paramDelim);
        int qpo;
        if((qpo=normalized.indexOf(urlQueryStart)) >= 0) {
            StringTokenizer pairs = new StringTokenizer(normalized.substring(qpo + 1), paramDelim);
            while(pairs.hasMoreTokens()) {
                String pair = pairs.nextToken();
                int psep = pair.indexOf('=');
                if(psep >= 0) {
                    String key = pair.substring(0, psep);
                    String nval = URLDecoder.decode(pair.substring(psep + 1), "UTF-8");
                    // A repeated name grows its array by one, keeping the order of appearance.
                    String[] cval = (String[])result.get(key);
                    if(cval != null) {
                        String[] nvals = new String[cval.length + 1];
                        for(int i = cval.length - 1; i >= 0; --i)
                            nvals[i] = cval[i];
                        nvals[nvals.length - 1] = nval;
                        result.put(key, nvals);
                    }
                    else
                        result.put(key, new String[]{nval});
                }
            }
        }
        return result;
    }

    /**
     * Values must be Strings and are URL-encoded as UTF-8, space becoming +, while names are not;
     * each pair is prefixed with & and substring(1) drops the first one, and an empty map gives
     * null.
     */
    public static String formEncode(Map params) throws Exception {
        StringBuffer result = new StringBuffer();
        Iterator vi = params.keySet().iterator();
        while(vi.hasNext()) {
            String key = (String)vi.next();
            String value = (String)params.get(key);
            result.append(paramDelim + key + "=" 
                + URLEncoder.encode(value, "UTF-8"));
        }
        return result.length() > 0 ? result.substring(1) : null;
    }
    
	/**
	 * Adds fixed browser-like headers and a Cookie header, empty when the jar is empty, to the
	 * current headers map, which the caller must have created, then returns the request line plus
	 * all headers. The blank line ending the block is left to the caller, so doPost can append its
	 * own headers first.
	 */
	protected String request(String type, String url) {
		setHeader(HTTP.headerUserAgent,
			"Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.9.0.1) Gecko/2008070208 Firefox/3.0.1");
        setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        setHeader("Accept-Language", "en-gb,en;q=0.5");
        // Matches the gzip branch in receive.
        setHeader("Accept-Encoding", "gzip");
        setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
        setHeader("Keep-Alive", "300");
        setHeader(HTTP.headerConnection, "keep-alive");
		if(cookies != null)
			setHeader(HTTP.headerCookie, cookieString());
		// headers is a plain TreeMap here, so header lines go out sorted by name.
		return type + " " + url + " " + HTTP.requestProto + "\r\n" + headers();
	}

	public String headers() {
        if(headers != null) {
            StringBuffer result = new StringBuffer();
            Iterator<String> hi = headers.keySet().iterator();
            while(hi.hasNext()) {
                String key = hi.next();
                result.append(key + ": " + (String)headers.get(key) + "\r\n");
            }
            return result.toString();
        }
        return null;
    }
	
	/**
	 * Reads bytes up to LF, CR or end of stream into a buffer that doubles from 256 bytes and
	 * decodes them as UTF-8; after CR one more byte is read and dropped as the LF of CRLF. Never
	 * returns null: at end of stream it returns what was read, possibly empty, which receive
	 * treats as the blank line.
	 */
	public static String readLine(InputStream is) throws IOException {
		int b = 0, i=0;
		byte[] result = new byte[256];
		while(b >= 0) {
		    int len = result.length;
			if(i >= len) {
				byte[] t = new byte[result.length * 2];
				System.arraycopy(result, 0, t, 0, len);
				result = t;
			}
			len = result.length;
            for(; i < len; ++i) {
				b = is.read();
				if((b < 0) || (b == '\n') || (b == '\r'))
					break;
				else 
					result[i] = (byte)b;
			}
			if(b == '\r') is.read(); // discard the \n following \r
			if((b == '\n') || (b == '\r'))
				break;
		}
		return new String(result, 0, i, "UTF-8");
	}

    public int code() {
        return code;
    }

    public String getHeader(String name) {
        return (String)headers.get(name);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public String getBody() {
        return body;
    }

    /**
     * Joins cookies as name=value separated by ; with no space, in name order: a=1;b=2.
     */
    private String cookieString() {
        StringBuffer header = new StringBuffer();
        Iterator ci = cookies.keySet().iterator();
        while(ci.hasNext()) {
            String key = (String)ci.next();
            header.append(key + "="
                + (String)cookies.get(key)
                + (ci.hasNext() ? ";" : ""));
        }
        return header.toString();
    }

    /**
     * Renders the last response in status-line form with a fixed reason text, the headers and the
     * bracketed body.
     */
    public String toString() {
        return "HTTP/1.1 " + code + " Blah\r\n"
            + headers()
            + "\r\n" + (body != null ? "[" + body + "]" : "");
    }

    /**
     * Takes only the first ;-separated token and splits it at its first =: sid=abc; Path=/ gives
     * sid -> abc, and t=a=b gives t -> a=b.
     */
    protected static Map parseCookies(String header) {
        Map cookies = new TreeMap();
        if(header != null) {
            StringTokenizer ct = new StringTokenizer(header, ";");
            if(ct.hasMoreTokens()) {
                String nc = ct.nextToken();
                int eq = nc.indexOf('=');
                cookies.put(nc.substring(0, eq), nc.substring(eq + 1));
            }
        }
        return cookies;
    }
    
	/**
	 * followRedirect compares this with the Location scheme to decide whether to switch classes.
	 */
	protected String typeProtocol() {
		return HTTP.urlProtocolSpec;
	}

	
	/**
	 * Prints the escaped first argument, so a b prints a%20b.
	 */
	public static void main(String[] args) {
		System.out.println(escapeQueryParam(args[0]));
	}
	
}
