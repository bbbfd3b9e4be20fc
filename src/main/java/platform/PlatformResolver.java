/*
 * Contract for looking up platform declarations and annotations by package, class or fully
 * qualified name.
 */
package platform;

import classes.ClassInfo;

import java.util.Collection;

import names.ClassId;
import names.FqName;
import names.Name;

public interface PlatformResolver {
    public boolean isApplicable(FqName packageName, Name name);

    public ClassInfo findDeclaration(ClassId name);

    public Collection getAnnotationsFor(FqName fqName);

}
