/*
 * An ApiClient that implementers can notify through onReady.
 */
package client;

import app.api.ApiClient;

public interface ConnectionClient extends ApiClient
{

    void onReady();

}
