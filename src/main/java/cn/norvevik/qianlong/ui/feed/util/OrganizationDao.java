/*
 * Reads Organization rows through ActiveAndroid queries: one record by exact org id via
 * executeSingle, or every row whose parent id matches, returned as a list.
 */
package cn.norvevik.qianlong.ui.feed.util;

import cn.norvevik.qianlong.model.Organization;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import java.util.List;

public class OrganizationDao {
    public static Organization findByOrgId(long orgId) {
        From query = new Select().from(Organization.class);
        query.where("o_org_id=" + orgId);
        return (Organization) query.executeSingle();
    }

    public static List<Organization> findByParentId(long parentId) {
        From query = new Select().from(Organization.class);
        query.where("o_parent_id=" + parentId);
        return query.execute();
    }
}
