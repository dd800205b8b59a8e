package net.brinevio.robotek.game;

import mojo.Element;
import mojo.TextBuilder;

/**
 * Represents a server request. The default request is a GET request.
 */
public final class HttpRequest extends Element {

   /**
    * Default empty request body parameter.
    */
   private static final byte[] EMPTY_BODY = new byte[0];

   /**
    * The request URL string.
    */
   private String url;

   /**
    * The request type: 0 GET, 1 PUT, 2 POST.
    */
   private int method;

   /**
    * A transaction label/name.
    */
   private String label;

   /**
    * The body content mime type string.
    */
   private String contentType;

   /**
    * The request body content.
    */
   private byte[] body;

   /**
    * Private constructor. Use creation methods.
    */
   private HttpRequest()
   {
   }

   /**
    * Gets the request URL.
    *
    * @return the request URL.
    */
   public final String getUrl()
   {
      return url;
   }

   /**
    * Gets the request type.
    *
    * @return 0 for GET, 1 for PUT or 2 for POST.
    */
   public final int getMethod()
   {
      return method;
   }
   
   /**
    * Gets the HTTP request method name.
    *
    * @return a string containing request method name, one of "GET", "POST", "PUT" strings.
    */
   public final String getMethodName()
   {
      String result;
      switch(method)
      {
         // Any method value outside 0 to 2 is reported as "GET".
         default:
         case 0:
            result = "GET";
            break;
         case 1:
            result = "PUT";
            break;
         case 2:
            result = "POST";
            break;
      }
      return result;
   }

   /**
    * Gets the request transaction display name.
    */
   public final String getLabel()
   {
      return label;
   }

   /**
    * Sets the request transaction display name.
    */
   public final void setLabel(String label)
   {
      this.label = label;
   }

   /**
    * Gets the request body mime type string.
    *
    * @return the request body mime type string.
    */
   public final String getContentType()
   {
      return contentType;
   }

   /**
    * Gets the request body.
    *
    * @return an array containing request body data.
    */
   public final byte[] getBody()
   {
      return body;
   }

   /**
    * Creates a request from given arguments. Only the first parameter pair is used.
    *
    * @param type
    *           the request type, 0 for GET, otherwise POST.
    * @param url
    *           the request URL.
    * @param params
    *           an array of alternating parameter names and values.
    * @param length
    *           not used.
    * @return the {@link HttpRequest} instance.
    */
   public static HttpRequest create(int type, String url, String[] params, int length)
   {
      // Passing 1 reads params[0] and params[1] only, so a non-empty params needs at least two
      // entries. Any non-zero type builds a POST.
      return type == 0 ? buildGetRequest(url, params, 1) : buildPostRequest(url, params, 1);
   }

   /**
    * Creates a GET request, appending the parameters to the URL as ?name=value pairs. The values
    * are URL encoded.
    */
   public static HttpRequest buildGetRequest(String url, String[] params, int length)
   {
      HttpRequest request = new HttpRequest();
      request.method = 0;
      // length counts pairs, so params must hold at least 2 * length entries; length 2 reads params[0]
      // to params[3]. Only the values are URL encoded, not the keys.
      if(length != 0 && params != null && params.length != 0)
      {
         TextBuilder s = new TextBuilder(url);

         // Attach parameters to the URL using ? and & tokens.
         s.append('?');
         for(int i = 0; i < length; i++)
         {
            String key = params[i * 2 + 0];
            String value = params[i * 2 + 1];
            s.append(key);
            // A null value emits the key alone, so {"a", null} adds "?a".
            if(value != null)
            {
               s.append('=');
               AuthDialogListener.appendUrlEncoded(s, value);
            }
            s.append('&');
         }
         
         // Drop the final '&' token.
         s.setLength(s.length() - 1);
         url = s.toString();
      }
      request.url = url;
      return request;
   }

   /**
    * Creates a POST request with the parameters as a form encoded body. The values are URL
    * encoded.
    */
   public static HttpRequest buildPostRequest(String url, String[] params, int length)
   {
      HttpRequest r = new HttpRequest();
      byte[] body;
      // Without parameters the body is empty, but the form content type is still set.
      if(length != 0 && params != null && params.length != 0)
      {
         // Build the body from all the fields.
         TextBuilder s = new TextBuilder();
         for(int i = 0; i < length; i++)
         {
            String key = params[i * 2 + 0];
            String value = params[i * 2 + 1];
            s.append(key);
            if(value != null)
            {
               s.append('=');
               AuthDialogListener.appendUrlEncoded(s, value);
            }
            s.append('&');
         }
         
         // Drop the trailing & token.
         s.setLength(s.length() - 1);
         body = s.toByteArray();
      }
      else
      {
         // All empty POST requests share this one array, so it must never be written to.
         body = EMPTY_BODY;
      }
      r.url = url;
      r.method = 2;
      r.contentType = "application/x-www-form-urlencoded";
      r.body = body;
      return r;
   }
}
