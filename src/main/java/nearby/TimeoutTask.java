/*
 * Runnable for a WifiDirectLink: kind 0 starts a scan, and any other kind resets the link with 6.
 */
package nearby;

import app.wifi.WifiDirectLink;

public final class TimeoutTask implements Runnable
{
    public final int kind;
    public final WifiDirectLink owner;

    public TimeoutTask(WifiDirectLink wifidirect, int i)
    {
        super();
        kind = i;
        owner = wifidirect;
    }

    @Override
    public final void run()
    {
        switch(kind){
            default:
                owner.reset(6);
                break;

            case 0:
                owner.startScan();
                break;
        }

    }

}
