package com.peldeto.ixapp.messages;

import android.os.Parcelable;

/**
 * @brief Base class for the messages broadcast between activities and services
 *
 */
public abstract class BaseMessage implements Parcelable {

}
