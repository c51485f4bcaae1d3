/*
 * Creates ReactPackage instances from fully qualified class names by reflection. Names are trimmed
 * and duplicates removed, then each is loaded and built with its no-argument constructor, and
 * names that fail are logged and left out.
 */
package com.calletro.reactnative.utils;

import com.calletro.util.APLogger;
import com.facebook.react.ReactPackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackagesExtractor {

    public final String TAG = getClass().getSimpleName();

    public PackagesExtractor() {
    }

    public final Set<String> trimNames(List<String> reactPackageNames) {
        // The HashSet merges names that differ only by surrounding spaces, e.g. "a.B" and " a.B "
        // give one package, but it does not keep the input order.
        Set<String> strippedNames = new HashSet<>();
        for (String name : reactPackageNames) {
            strippedNames.add(name.trim());
        }
        return strippedNames;
    }

    public ReactPackage getReactPackageForName(String reactPackageName) {
        ReactPackage reactPackage;
        try {
            Class<?> packageClass = Class.forName(reactPackageName);
            // Needs an accessible no-argument constructor. A missing class or a failed cast
            // returns null, which getReactPackagesForNames filters out.
            reactPackage = (ReactPackage) packageClass.newInstance();
        } catch (Exception e) {
            reactPackage = null;
            APLogger.error(TAG, "Could not instantiate ReactPackage for class name");
        }
        return reactPackage;
    }

    public List<ReactPackage> getReactPackagesForNames(List<String> packageNames) {
        List<ReactPackage> reactPackages = new ArrayList<>();
        Set<String> strippedNames = trimNames(packageNames);
        for (String packageName : strippedNames) {
            ReactPackage reactPackage = getReactPackageForName(packageName);
            if (reactPackage != null) {
                reactPackages.add(reactPackage);
            }
        }
        return reactPackages;
    }
}
