package net.brinevio.robotek.game;

import mojo.EventSource;

/**
 * Receives transaction events and forwards them to the callbacks below.
 */
public class TransactionListener extends EventSource {
   
   /** Called for transaction events 1 and 2. */
   public void onError(HttpTransaction transaction)
   {
   }

   /** Called for transaction event 3. */
   public void onComplete(HttpTransaction transaction)
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void onEvent(int event, Object source, Object data)
   {
      switch(event)
      {
         // Events 1 and 2 both reach onError, so overriders cannot tell them apart. Other event
         // ids are ignored.
         case 1:
            onError((HttpTransaction) source);
            break;
         case 2:
            onError((HttpTransaction) source);
            break;
         case 3:
            onComplete((HttpTransaction) source);
            break;
      }
   }

}
