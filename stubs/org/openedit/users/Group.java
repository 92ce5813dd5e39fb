// Stand-in for the host framework's user group: a record whose "permissions" values are the
// permissions its members have.
package org.openedit.users;

import org.openedit.data.BaseData;

public class Group extends BaseData
{
}
