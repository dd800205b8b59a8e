package net.brinevio.robotek.game;

import android.util.Log;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP transaction over java.net.HttpURLConnection. The request runs on its own thread; the
 * response is filled in and the result is posted to the frame loop: event 3 when a 2xx reply
 * arrived, 1 on any other status, 2 when no reply came at all.
 */
public final class HttpConnection extends HttpTransaction {

   public HttpConnection(HttpRequest request, HttpResponse response)
   {
      super(request, response);
   }

   @Override
   public void execute()
   {
      new Thread(this::perform, "http").start();
   }

   private void perform()
   {
      int event;
      try
      {
         int status = send(request, response);
         event = (status / 100 == 2) ? 3 : 1;
      }
      catch(IOException e)
      {
         Log.w("robotek", request.getMethodName() + " " + request.getUrl() + " failed: " + e);
         event = 2;
      }
      PostedCall.post(this, event, null);
   }

   /**
    * Sends the request and waits for the reply; returns its status. Redirects are not followed:
    * their target goes to the response's location.
    */
   public static int send(HttpRequest request, HttpResponse response) throws IOException
   {
      HttpURLConnection c = (HttpURLConnection) new URL(request.getUrl()).openConnection();
      try
      {
         c.setConnectTimeout(10000);
         c.setReadTimeout(20000);
         c.setInstanceFollowRedirects(false);
         c.setRequestMethod(request.getMethodName());
         if(request.getLabel() != null)
         {
            c.setRequestProperty("User-Agent", request.getLabel());
         }
         byte[] body = request.getBody();
         if(body != null && request.getMethod() != 0)
         {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", request.getContentType());
            OutputStream out = c.getOutputStream();
            out.write(body);
            out.close();
         }
         int status = c.getResponseCode();
         response.setStatus(status);
         response.setContentType(c.getContentType());
         response.setLocation(c.getHeaderField("Location"));
         InputStream in = (status >= 400) ? c.getErrorStream() : c.getInputStream();
         ByteArrayOutputStream data = new ByteArrayOutputStream();
         if(in != null)
         {
            byte[] chunk = new byte[4096];
            for(int n; (n = in.read(chunk)) > 0; )
            {
               data.write(chunk, 0, n);
            }
            in.close();
         }
         response.setBody(data.toByteArray());
         Log.d("robotek", request.getMethodName() + " " + request.getUrl() + " -> " + status);
         return status;
      }
      finally
      {
         c.disconnect();
      }
   }
}
