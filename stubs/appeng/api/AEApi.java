// Stand-in for AE2's appeng.api.AEApi: the entry point to AE2's API.
package appeng.api;

/** Gives the running AE2 API. */
public final class AEApi {
    private AEApi() {
    }

    public static IAppEngApi instance() {
        return appeng.core.Api.INSTANCE;
    }
}
