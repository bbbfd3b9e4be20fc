/*
 * Contract for setting a language, refreshing, and reading the vendor list and its declarations.
 */
package app.tcf;

import com.usercentrics.tcf.core.model.gvl.Declarations;
import com.usercentrics.tcf.core.model.gvl.VendorList;

public interface TcfVendorApi {
    void setLanguage(String language);

    void refresh();

    VendorList vendorList();

    Declarations declarations();
}
