package app.netcore;

import com.dorsazo.data.Lookup;

import okhttp3.Request;

/**
 * Builds the request of one API call for one node of the lookup; called once per node tried.
 */
public interface RequestFactory {
    Request createRequest(Lookup.Node endpoint) throws Exception;
}
