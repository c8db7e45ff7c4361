// Stand-in for the crash reporting service's kit.
package com.a.a;

public class a_2 {
}
