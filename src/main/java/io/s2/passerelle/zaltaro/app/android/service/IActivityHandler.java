package io.s2.passerelle.zaltaro.app.android.service;

/**
 * This interface defines methods that must be implemented into Activities that use Service.
 * 
 */
public interface IActivityHandler
{

}
