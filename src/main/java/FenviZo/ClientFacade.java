/*
 * Wraps one ProtocolClient behind an API with no checked exceptions, and relays the client's
 * callbacks to an optional listener. The constructor creates the client with this facade as its
 * callback and loads default property values while the client's initializing flag is set. Setters
 * and operations pass straight to the client, to its connection settings or to its output
 * settings. Calls that can raise MarkupException rethrow it as UncheckedMarkupException, and
 * getters return client values as they are. Every ClientCallback method forwards its arguments
 * unchanged to the listener, or drops the event when no listener is set.
 */
package FenviZo;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

public class ClientFacade implements ClientCallback
{
    /**
     * The single client that every property and operation of this facade delegates to; it is
     * created once in the three-argument constructor and never replaced.
     */
    private ProtocolClient client = null;
    /**
     * Receiver of relayed callbacks; may be null, in which case every callback is silently
     * dropped, and it can be swapped at any time through setListener.
     */
    private ClientListener listener = null;
    /**
     * Builds a facade with no listener, so callbacks are dropped until setListener is called.
     */
    public ClientFacade()
    {
        this(null);
    }
    /**
     * Builds a facade whose client reports itself as the event source.
     */
    public ClientFacade(ClientListener listener)
    {
        this(listener,null);
    }
    /**
     * Creates the client and applies the defaults in a fixed order; a MarkupException from any
     * default setter skips every default after it, but the facade is still built.
     */
    public ClientFacade(ClientListener listener,Object source)
    {
        this.listener = listener;
        try
        {
            // The facade is passed as the client's callback so client events reach the listener
            // methods below; when no source is given, the facade itself stands in as the source
            // object.
            client = new ProtocolClient(this, source!=null ? source: this);
            // The flag stays set for the whole block of default setters, so the client can tell
            // these calls apart from later calls made through the facade.
            client.initializing = true;
            client.setAutoConnect(false);
            client.setUser("");
            client.setKeepAlive(true);
            client.setPassword("");
            client.setTimeout(0);
            client.setLimit(0);
            client.setTitle("");
            client.setMessage("");
            client.setComment("");
            client.setLevel(0);
            // Priority is the only default here that is not zero, false or empty.
            client.setPriority(60);
            client.setTimestamp(0L);
            client.setContent("");
            client.setBody("");
        }
        catch(MarkupException e)
        {
            // defaults only; failures are ignored
        }
        // Cleared after the try block, so it is reset even when a default setter threw and the
        // rest were skipped.
        client.initializing = false;
    }
    /**
     * Takes effect for the next callback, since each relay method reads this field on every call.
     */
    public void setListener(ClientListener listener)
    {
        this.listener=listener;
    }
    /**
     * Same pattern as every setter below: the client call is wrapped so a checked MarkupException
     * reaches the caller unchecked, with the original as its cause.
     */
    public void setUser(String user)
    {
        try
        {
            client.setUser(user);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public String getUser()
    {
        return client.getUser();
    }
    public void setPassword(String password)
    {
        try
        {
            client.setPassword(password);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public int getTimeout()
    {
        return client.getTimeout();
    }
    public void setTimeout(int timeout)
    {
        try
        {
            client.setTimeout(timeout);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public boolean isConnected()
    {
        return client.isConnected();
    }
    public String getHost()
    {
        return client.getHost();
    }
    public void setHost(String host)
    {
        try
        {
            client.setHost(host);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Works on the client's request header list directly, with no exception wrapping.
     */
    public void clearHeaders()
    {
        client.getHeaders().clear();
    }
    /**
     * Appends rather than replaces, so adding the same name twice leaves two headers; clearHeaders
     * empties the list.
     */
    public void addHeader(String name, String value)
    {
        client.getHeaders().add(new RequestHeader(name, value));
    }
    /**
     * Each call hands the client a fresh ConnectCommand; failures come back as
     * UncheckedMarkupException.
     */
    public void connect()
    {
        try
        {
            client.connect(new ConnectCommand());
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * This and the setters down to setKeyStore write to the client's connection settings object
     * instead of the client itself.
     */
    public void setSsl(boolean ssl)
    {
        try
        {
            client.getConnectionSettings().setSsl(ssl);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setBufferSize(int bufferSize)
    {
        try
        {
            client.getConnectionSettings().setBufferSize(bufferSize);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setCharset(String charset)
    {
        try
        {
            client.getConnectionSettings().setCharset(charset);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setCertificate(String certificate)
    {
        try
        {
            client.getConnectionSettings().setCertificate(certificate);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setMaxRetries(int maxRetry)
    {
        try
        {
            client.getConnectionSettings().setMaxRetries(maxRetry);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setKeyStore(String keyStore)
    {
        try
        {
            client.getConnectionSettings().setKeyStore(keyStore);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public int getLimit()
    {
        return client.getLimit();
    }
    public void setLimit(int limit)
    {
        try
        {
            client.setLimit(limit);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public String getAuthToken()
    {
        return client.getAuthToken();
    }
    public void setAuthToken(String authToken)
    {
        try
        {
            client.setAuthToken(authToken);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setPath(String path)
    {
        try
        {
            client.setPath(path);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public boolean isEnabled()
    {
        return client.isEnabled();
    }
    public void setFilter(String filter)
    {
        try
        {
            client.setFilter(filter);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setTitle(String title)
    {
        try
        {
            client.setTitle(title);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setTag(String tag)
    {
        try
        {
            client.setTag(tag);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setDescription(String description)
    {
        try
        {
            client.setDescription(description);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Counts response headers, not the request headers added through addHeader.
     */
    public int getCount()
    {
        return client.getResponseHeaders().size();
    }
    /**
     * Reads the header at position pos of the client's response header list, casting the element
     * to ResponseHeader; valid positions run from 0 to getCount() - 1.
     */
    public String getHeaderName(int pos)
    {
        return ((ResponseHeader) client.getResponseHeaders().get(pos)).getName();
    }
    /**
     * Same lookup as getHeaderName, returning the value instead of the name.
     */
    public String getHeaderValue(int pos)
    {
        return ((ResponseHeader) client.getResponseHeaders().get(pos)).getValue();
    }
    public String getMessage()
    {
        return client.getMessage();
    }
    public void setMessage(String message)
    {
        try
        {
            client.setMessage(message);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * This method returns the client's array without making its own copy.
     */
    public byte[] getData()
    {
        return client.getData();
    }
    public void setData(byte[] data)
    {
        try
        {
            // The clone means later changes to the caller's array do not reach the client; null is
            // passed on as null.
            client.setData(data != null ? data.clone() : null);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Wraps the key and value in a KeyedEntry before handing them to the client.
     */
    public void addEntry(String key, int value)
    {
        try
        {
            client.addEntry(new KeyedEntry(key, value));
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * This and the setters down to setSuffix write to the client's output settings object instead
     * of the client itself.
     */
    public void setDelay(int delay)
    {
        try
        {
            client.getOutputSettings().setDelay(delay);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setVerbose(boolean verbose)
    {
        try
        {
            client.getOutputSettings().setVerbose(verbose);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setSeparator(String separator)
    {
        try
        {
            client.getOutputSettings().setSeparator(separator);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setCapacity(int initialCapacity)
    {
        try
        {
            client.getOutputSettings().setCapacity(initialCapacity);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setPrefix(String prefix)
    {
        try
        {
            client.getOutputSettings().setPrefix(prefix);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setOffset(int offset)
    {
        try
        {
            client.getOutputSettings().setOffset(offset);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setSuffix(String suffix)
    {
        try
        {
            client.getOutputSettings().setSuffix(suffix);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setFormat(String format)
    {
        try
        {
            client.setFormat(format);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Adds a record built from the message alone, using the same client addRecord call as the
     * four-field addRecord below.
     */
    public void addNote(String message)
    {
        try
        {
            client.addRecord(new MarkupEvent(message));
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Appends a MarkupEvent built from all four fields through the client's addRecord.
     */
    public void addRecord(int tag, String source, String delay, String description)
    {
        try
        {
            client.addRecord(new MarkupEvent(tag, source, delay, description));
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Same event construction as addRecord, but passed to the client's insertRecord instead.
     */
    public void insertRecord(int tag, String source, String delay, String description)
    {
        try
        {
            client.insertRecord(new MarkupEvent(tag, source, delay, description));
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setLevel(int level)
    {
        try
        {
            client.setLevel(level);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public String getSubject()
    {
        return client.getSubject();
    }
    public void setPriority(int priority)
    {
        try
        {
            client.setPriority(priority);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public int getRevision()
    {
        return client.getRevision();
    }
    public byte[] getPayload()
    {
        return client.getPayload();
    }
    public void setTimestamp(long timestamp)
    {
        try
        {
            client.setTimestamp(timestamp);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public String getStatus()
    {
        return client.getStatus();
    }
    public String getResult()
    {
        return client.getResult();
    }
    public void setContent(String type)
    {
        try
        {
            client.setContent(type);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setLocale(String locale)
    {
        try
        {
            client.setLocale(locale);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setZone(String zone)
    {
        try
        {
            client.setZone(zone);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public String getBody()
    {
        return client.getBody();
    }
    public void setBody(String body)
    {
        try
        {
            client.setBody(body);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Returns the client's socket as is; the facade adds no handling of its own.
     */
    public SSLSocket getSocket()
    {
        return client.getSocket();
    }
    /**
     * key is handed to the client unchanged.
     */
    public String readValue(String key)
    {
        try
        {
            return client.readValue(key);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setOwner(String owner)
    {
        try
        {
            client.setOwner(owner);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Delegates to the client, rethrowing a MarkupException unchecked.
     */
    public void flush()
    {
        try
        {
            client.flush();
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setGroup(String group)
    {
        try
        {
            client.setGroup(group);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setRole(String role)
    {
        try
        {
            client.setRole(role);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Delegates to the client, rethrowing a MarkupException unchecked.
     */
    public void close()
    {
        try
        {
            client.close();
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setQueue(String queue)
    {
        try
        {
            client.setQueue(queue);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    public void setLabel(String label)
    {
        try
        {
            client.setLabel(label);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * Delegates to the client, rethrowing a MarkupException unchecked.
     */
    public void reset()
    {
        try
        {
            client.reset();
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
        /**
         * The stream is passed to the client unchanged; this method neither closes nor flushes it.
         */
        public void writeTo(OutputStream os)
    {
        try
        {
            client.writeTo(os);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * The stream is passed to the client unchanged and is not closed here.
     */
    public void readFrom(InputStream is)
    {
        try
        {
            client.readFrom(is);
        }
        catch(MarkupException e)
        {
            throw new UncheckedMarkupException(e);
        }
    }
    /**
     * The null check protects each relay method below, because the listener is optional and can be
     * set to null through setListener.
     */
    @Override
    public void onError(int code, String description)
    {
        if(listener != null)
        {
            listener.onError(code, description);
        }
    }
    @Override
    public void onProgress(String name, int value, String text)
    {
        if(listener != null)
        {
            listener.onProgress(name, value, text);
        }
    }
    @Override
    public void onInfo(int code, String info)
    {
        if(listener != null)
        {
            listener.onInfo(code, info);
        }
    }
    @Override
    public void onCount(int count)
    {
        if(listener != null)
        {
            listener.onCount(count);
        }
    }
    @Override
    public void onMessage(int tag, String message)
    {
        if(listener != null)
        {
            listener.onMessage(tag, message);
        }
    }
    @Override
    public void onEvent(String objName, String url)
    {
        if(listener != null)
        {
            listener.onEvent(objName, url);
        }
    }
    @Override
    public void onDetail(int tag, String digest, String tags)
    {
        if(listener != null)
        {
            listener.onDetail(tag, digest, tags);
        }
    }
    /**
     * The flags array is forwarded as the same object, not a copy.
     */
    @Override
    public void onFlags(String name, boolean[] flags)
    {
        if(listener != null)
        {
            listener.onFlags(name, flags);
        }
    }
    @Override
    public void onSummary(String name, String value, String type, String source, String target, boolean flag)
    {
        if(listener != null)
        {
            listener.onSummary(name, value, type, source, target, flag);
        }
    }
    /**
     * The data and flags arrays are forwarded as the same objects, not copies.
     */
    @Override
    public void onChunk(byte[] data, String name, String type, String source, boolean[] flags)
    {
        if(listener != null)
        {
            listener.onChunk(data, name, type, source, flags);
        }
    }
    @Override
    public void onNotice(String message)
    {
        if(listener != null)
        {
            listener.onNotice(message);
        }
    }
    @Override
    public void onCode(int code)
    {
        if(listener != null)
        {
            listener.onCode(code);
        }
    }
    @Override
    public void onEntry(String key, int type, String value)
    {
        if(listener != null)
        {
            listener.onEntry(key, type, value);
        }
    }
    /**
     * Last relay method; like the others it forwards all four arguments unchanged.
     */
    @Override
    public void onBlock(int value, long index, int block, byte[] data)
    {
        if(listener != null)
        {
            listener.onBlock(value, index, block, data);
        }
    }
}//end of class
