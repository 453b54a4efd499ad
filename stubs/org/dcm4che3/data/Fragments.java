// Small replacement for dcm4che3's Fragments, written for this project: the items of encapsulated
// pixel data (item 0 is the basic offset table), each a byte[].
package org.dcm4che3.data;

import java.util.ArrayList;

public class Fragments extends ArrayList<Object>
{
}
