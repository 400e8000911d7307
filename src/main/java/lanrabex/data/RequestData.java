package lanrabex.data;

/**
 * Data a request is built from; its id names the request.
 */
public interface RequestData {

    /**
     * Joins the values that make the request, so equal data gives an equal id.
     */
    String getId();
}
