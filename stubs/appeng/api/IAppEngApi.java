// Stand-in for AE2's appeng.api.IAppEngApi: definitions and storage helper.
package appeng.api;

import appeng.api.definitions.IDefinitions;
import appeng.api.storage.IStorageHelper;

/** AE2's API object. */
public interface IAppEngApi {
    IDefinitions definitions();

    IStorageHelper storage();
}
