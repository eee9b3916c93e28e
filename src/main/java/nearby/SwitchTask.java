/*
 * Runnable for a WifiAwareConnection. Type 0 clears terminating and calls start only if a
 * reconnect was pending; any other type just calls start.
 */
package nearby;

import app.wifi.WifiAwareConnection;
import logging.Logger;

public final class SwitchTask implements Runnable
{
    public final int type;
    public final WifiAwareConnection owner;

    public SwitchTask(WifiAwareConnection wifiaware, int type)
    {
        super();
        this.type = type;
        owner = wifiaware;
    }

    @Override
    public final void run()
    {
      switch(type){
          default:
              owner.start();
              break;

          case 0:
              owner.terminating = false;
              if (owner.reconnectPending)
              {
                  Logger.warn(owner.logTag, "connect", "switch connection!");
                  owner.start();
                  // The flag is cleared after start returns, so it is still true while start runs.
                  owner.reconnectPending = false;
              }
              break;
       }
    }

}
