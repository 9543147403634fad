package DorreDor;

import java.util.Vector;

/**
 * Request that submits form variables, either URL-encoded in the POST data, as
 * multipart form data, or appended to the URL as a query string.
 */
public class PostRequest extends RequestBase
{
  /**
   * Nonzero while a non-default action runs; it is read and written only under actionLock.
   */
  private int state;

  private int encType;
  private Vector variables;
  private MultipartContent multipart;
  private RequestListener listener;

  public PostRequest(Object element, Object caller)
  {
    super(element, caller);
    state = 0;
    encType = 0;
    variables = new Vector();
    multipart = null;
    listener = null;
    if (element instanceof RequestListener)
    {
      listener = (RequestListener) element;
    }
    // The multipart builder is created up front, so dispose and the multipart path never see it
    // null.
    multipart = new MultipartContent(null, caller);
    // -1 is passed as the limit here; its meaning is defined in MultipartContent.
    multipart.setLimit(-1);
  }

  /**
   * 
   * 
   * Dispose of all memory as required.
   */
  @Override
  public void dispose(boolean exceptionHandler)
  {
    if (multipart != null)
    {
      multipart.dispose();
    }
    super.dispose(exceptionHandler);
  }

  /**
   * Add a string variable to this post request.
   * 
   * @param name
   *          Variable name.
   * @param value
   *          Variable value.
   * @exception ProviderException
   *              Generic provider error.
   */
  public void addVariable(String name, String value) throws ProviderException
  {
    variables.add(new FormVariable(name, value));
  }

  /**
   * Perform this form request.
   * 
   * @exception ProviderException
   *              Generic provider error.
   */
  @Override
  public void submit() throws ProviderException
  {
    // Action 0 takes the default path in runAction, which skips the busy check.
    perform(0);
  }

  /**
   * Clears all variables and resets this form request.
   * 
   * @exception ProviderException
   *              Generic provider error.
   */
  public void sendQuery() throws ProviderException
  {
    // Action 2 is the reset path: it clears variables and parts and returns the encoding to 0.
    perform(2);
  }

  /**
   * Sends this form request using the current encoding type.
   * 
   * @exception ProviderException
   *              Generic provider error.
   */
  public void sendMultipart() throws ProviderException
  {
    perform(1);
  }

  /**
   * Sets the URL and sends this form request using the current encoding type.
   * 
   * @exception ProviderException
   *              Generic provider error.
   */
  public void sendRaw(String s) throws ProviderException
  {
    setUrl(s);
    perform(1);
  }

  /**
   * 
   * 
   * Builds the URL-encoded name=value query string from the variables.
   */
  private String buildQueryString() throws ProviderException
  {
    StringBuffer buffer = new StringBuffer();
    // The count is reread on every pass; getVariable may put an empty FormVariable in a null slot
    // but never changes the size.
    for (int i = 0; i < getVariableCount(); i++)
    {
      FormVariable formvariable = getVariable(i);
      buffer.append(EncodingUtil.encode(EncodingUtil.FORM, formvariable.getName()));
      buffer.append('=');
      buffer.append(EncodingUtil.encode(EncodingUtil.FORM, formvariable.getValue()));
      // No '&' is written after the last pair, so one variable a=1 gives "a=1" and two give
      // "a=1&b=2".
      if (i < getVariableCount() - 1)
      {
        buffer.append('&'); // amp
      }
    }

    return buffer.toString();
  }

  /**
   * Performs the action on the request.
   */
  @Override
  public void perform(int action) throws ProviderException
  {
    runAction(action);
  }

  /**
   * 
   * 
   * For "usePlatformURLEncoder" returns "false" when read and "" otherwise;
   * other parameters go through the base class implementation.
   */
  @Override
  protected String getParameterValue(ConfigRequest request) throws ProviderException
  {
    // This option always reads back as "false" and never reaches the base implementation.
    if (request.matches("usePlatformURLEncoder"))
    {
      return (request.isRead() ? "false" : "");
    }
    return super.getParameterValue(request);
  }

  /**
   * 
   * 
   * Performs an action using the current property values.
   * 
   * @exception ProviderException
   *              Generic provider error.
   */
  private void runAction(int action) throws ProviderException
  {
    if (action == 0)
    {
      performDefaultAction();
      return;
    }
    // Check and set happen under one lock, so only one non-default action runs at a time. A second
    // caller gets error 143 instead of waiting.
    synchronized (actionLock)
    {
      if (state != 0)
      {
        throw new ProviderException(143, "Busy performing other action.");
      }
      prepareAction();
      state = action;
    }
    // The finally block clears state even when an action throws, so a failed send does not leave
    // the request busy.
    try
    {
      if (action == 2)
      {
        variables.clear();
        multipart.perform(5);
        super.perform(4);
        setEncType(0);
      }
      else
      {
        // An encType outside 0, 1 and 2 matches no case, and nothing is sent.
        switch (encType)
        {
        case 0:
          setPostData(EncodingUtil.toByteString(buildQueryString()));
          super.perform(2);
          break;

        case 2:
          // The query is appended with "?", or with "&" to a URL that already has a query string;
          // the URL set is restored after the send, so a second send does not append it again.
          String url = getUrl();
          setUrl(url + (url.indexOf('?') < 0 ? "?" : "&") + buildQueryString());
          try
          {
            super.perform(1);
          }
          finally
          {
            setUrl(url);
          }
          break;

        case 1:
          // The parts are reset first so that variables from an earlier send are not repeated.
          multipart.perform(5);
          Vector vector = multipart.getParts();
          for (int i = 0; i < getVariableCount(); i++)
          {
            FormVariable formvariable = getVariable(i);
            // This sets each variable's value again to the UTF-8 bytes of its text, which leaves it
            // as it was, so a later send in any encoding sends the same values; the type becomes 0.
            formvariable.setValue(EncodingUtil.toByteString(formvariable.getValue()));
            formvariable.setType(0);
            formvariable.setHeaders("Content-Disposition: form-data; name=\"" + formvariable.getName()
                + "\"" + "\r\n");

            vector.add(formvariable);
          }
          // The boundary is only read after this call, and the content type must carry the same
          // boundary as the body.
          multipart.perform(4);
          setContentType((new StringBuilder()).append("multipart/form-data; boundary=\"")
              .append(multipart.getBoundary()).append("\"").toString());
          setPostData(multipart.getContent());
          super.perform(2);
          break;
        }
      }
    }
    finally
    {
      synchronized (actionLock)
      {
        state = 0;
      }
    }
  }

  /**
   * Set the encode method to use for this form request.
   * 
   * @param encode
   *          The encode method to use.
   * @exception ProviderException
   *              Generic provider error.
   */
  public void setEncType(int encode) throws ProviderException
  {
    // The field is stored before the switch; an unknown code is kept but leaves the content type
    // unchanged.
    encType = encode;
    switch (encType)
    {
    case 0:
      setContentType("application/x-www-form-urlencoded");
      break;

    case 2:
      // Query-string mode sends no body, so the content type is cleared.
      setContentType("");
      break;

    case 1:
      setContentType("multipart/form-data");
      break;
    }
  }

  public int getEncType()
  {
    return encType;
  }

  /**
   * 
   * 
   * Returns the FormVariable at the index specified.
   * 
   * @exception ProviderException
   *              Generic provider error.
   */
  public FormVariable getVariable(int index) throws ProviderException
  {
    ensureVariable(index);
    return (FormVariable) variables.elementAt(index);
  }

  /**
   * Ensures that the variable at index is valid and not null.
   * 
   * @exception ProviderException
   *              Generic provider error.
   */
  void ensureVariable(int index) throws ProviderException
  {
    // Out-of-range indexes throw error 202. A null slot inside the range is filled with an empty
    // FormVariable, so getVariable never returns null.
    if (index < 0 || index >= variables.size())
    {
      throw new ProviderException(202, "Invalid FormVarIndex.");
    }
    if (variables.elementAt(index) == null)
    {
      variables.setElementAt(new FormVariable(), index);
    }
  }

  /**
   * Returns a list of all variables in this form object.
   */
  public Vector getVariables()
  {
    // This returns the live list, not a copy; changes made through it affect the next send.
    return variables;
  }

  /**
   * Returns the number of variables in this form object.
   */
  public int getVariableCount()
  {
    return variables.size();
  }

  /**
   * 
   * 
   * Call RequestListener.onError.
   */
  @Override
  public void onError(int code, String description)
  {
    if (listener != null)
    {
      listener.onError(code, description);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onConnectionStatus.
   */
  @Override
  public void onConnectionStatus(String event, int code, String description, String target)
  {
    if (listener != null)
    {
      // The last string argument is not passed on to the listener.
      listener.onConnectionStatus(event, code, description);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onRedirect.
   */
  @Override
  public void onRedirect(String location, boolean accept[])
  {
    if (listener != null)
    {
      listener.onRedirect(location, accept);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onStatus.
   */
  @Override
  public void onStatus(int code, String text)
  {
    super.onStatus(code, text);
    if (listener != null)
    {
      listener.onStatus(code, text);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onHeader.
   */
  @Override
  public void onHeader(String name, String value)
  {
    // String and named fields reach the listener only when no output target is set.
    if ((listener != null) && (outputTarget == null))
    {
      listener.onHeader(name, value);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onCookie.
   */
  @Override
  public void onCookie(String name, String value, String expires, String domain, String path,
      boolean secure)
  {
    if ((listener != null) && (outputTarget == null))
    {
      listener.onCookie(name, value, expires, domain, path, secure);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onStartTransfer.
   */
  @Override
  public void onStartTransfer(int direction)
  {
    if (listener != null)
    {
      listener.onStartTransfer(direction);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onBytes.
   */
  @Override
  public void onBytes(int direction, long total, byte data[])
  {
    if (listener != null)
    {
      // The progress value is taken from transfers[direction], so direction must be a valid
      // transfer index.
      listener.onBytes(direction, total, transfers[direction].getProgress(total), data);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onEndTransfer.
   */
  @Override
  public void onEndTransfer(int direction)
  {
    if (listener != null)
    {
      listener.onEndTransfer(direction);
    }
  }

  /**
   * 
   * 
   * Call RequestListener.onLog.
   */
  @Override
  public void onLog(int level, String message)
  {
    if (listener != null)
    {
      listener.onLog(level, message);
    }
  }

}
