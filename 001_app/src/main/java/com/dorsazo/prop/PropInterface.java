/*
 * Contract for a source of device property records.
 */
package com.dorsazo.prop;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public interface PropInterface {
    public List<DeviceProp> getPropList();
}
