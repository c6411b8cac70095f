package com.dorsazo.prop;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public interface PropInterface {
    public List<DeviceProp> getPropList();
}
