/*
 * Empty class carrying the data binding build marker annotation.
 */
package app.zaltaro.core;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingInfo {

}
