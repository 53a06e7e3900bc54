// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator is a
// device the host lacks, so starting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void startVibra(int freq, long duration)
  {
  }
}
