package neo.xredsys.plugin;

/**
 * The service of the tests' plug-in: answers the attribute "text" of the request under the
 * service's name.
 */
public class EchoPluginService implements PluginService {

    private String mName;

    public void setName(String pName) {
        mName = pName;
    }

    public void service(ServiceRequest pRequest, ServiceResponse pResponse) {
        pResponse.setAttribute(mName, pRequest.getAttribute("text"));
    }
}
