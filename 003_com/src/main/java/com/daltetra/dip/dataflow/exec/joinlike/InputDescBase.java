/*
 * Base input descriptor: an index starting at -1, a FileTransient-marked name, and an origin
 * label.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public abstract class InputDescBase {
    public int index = -1;

    @JSON.FileTransient
    public String name;

    public String originLabel;
}
