package net.brinevio.robotek.game;

/**
 * Represents a high-level game resource load error.
 */
public final class LoadException extends Exception
{

   /**
    * Created a new resource load exception instance.
    *
    * @param reason
    *           a reason string.
    */
   public LoadException(String reason)
   {
      // This extends Exception, so it is checked and caught by catch(Exception) handlers.
      super(reason);
   }
}
