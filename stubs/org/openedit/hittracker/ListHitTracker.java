// Stand-in for the host framework's hit list built by hand from records.
package org.openedit.hittracker;

public class ListHitTracker extends HitTracker
{
}
