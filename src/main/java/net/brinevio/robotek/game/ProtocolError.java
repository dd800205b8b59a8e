package net.brinevio.robotek.game;

/**
 * Represents a protocol error.
 */
public final class ProtocolError extends Throwable
{

   /**
    * Constructs a new error with the specified detail message. The error code and the error type
    * are accepted but not stored.
    *
    * @param msg
    *           a detail message.
    * @param errorCode
    *           an error code.
    * @param errorType
    *           an error type.
    */
   public ProtocolError(String msg, int errorCode, String errorType)
   {
      // This extends Throwable rather than Exception, so catch(Exception) blocks do not catch it.
      // It is still a checked type.
      super(msg);
   }
}
