// Stand-in for the HMS Location Kit (com.huawei.hms.location, not served): the result of an
// availability check; the app reads nothing from it.
package com.huawei.hms.location;

public class LocationAvailability {
}
