/*
 * Builds a log message when get is called, choosing one of three formats by kind. The three Object
 * fields are cast differently for each kind.
 */
package contacts;

import app.ble.gatt.ClientManager;
import app.ble.handshake.ExchangeHandler;
import app.store.BleDbManager;
import app.store.ConcurrentCache;
import ble.device.BleDeviceState;
import logging.Logger;

import java.util.function.Supplier;

public final class DescriptionSupplier
implements Supplier {

    /**
     * What these fields hold depends on kind. Kind 0 expects three Strings. Kind 1 expects a
     * device id, a BleDbManager and a BleDeviceState. Any other kind expects a ClientManager, a
     * BleDeviceState and an ExchangeHandler.
     */
    public final Object data;
    public final Object other;
    public final Object some;
    public final int kind;

    public DescriptionSupplier(final Object data, final Object other, final Object some, final int kind) {
    	this.kind = kind;
        this.data = data;
        this.other = other;
        this.some = some;
    }
    
    /**
     * Sets kind to 1 and puts each argument in the slot that case 1 reads.
     */
    public DescriptionSupplier(final BleDbManager repo, final String deviceId, final BleDeviceState state) {
        this.kind = 1;
        this.other = repo;
        this.data = deviceId;
        this.some = state;
    }
    
    
	   @Override
	   public final Object get() {
			 // If a field has the wrong type for the chosen kind, a ClassCastException is thrown
			 // here in get, not at construction.
			 switch (this.kind) {
		        case 0:{
		    		final String string = (String) this.data;
		            final String string2 = (String) this.other;
		            final String string3 = (String) this.some;
		            final StringBuilder sb = new StringBuilder();
		            // Produces "hash = X, CRC = Y != Z", with each value passed through
		            // Logger.formatValue.
		            sb.append("hash = ");
		            sb.append(Logger.formatValue(string));
		            sb.append(", CRC = ");
		            sb.append(Logger.formatValue(string2));
		            sb.append(" != ");
		            sb.append(Logger.formatValue(string3));	
		            return sb.toString();	    		
		    	}
		        case 1: {
		    		BleDbManager repo = (BleDbManager)this.other;
		            final String string = (String)this.data;
		            BleDeviceState state = (BleDeviceState) this.some;
		            // The device count is read from the repository's devices cache when get runs.
		            return "(new) deviceId = " + string + ", " +
		            			Logger.formatAddress(state.getDeviceAddress()) + ", cnt = " + ((ConcurrentCache)repo.devices).size();
		        }
		        // Every kind other than 0 or 1 lands here.
		        default:{
		        	 final ClientManager clientManager = (ClientManager)this.data;
		             return ((BleDeviceState)this.other).deviceId + ", " + Logger.formatAddress(((ExchangeHandler)this.some).getName()) + ", size = " + clientManager.clients.size();
		        }  
		     }
	  }
}
