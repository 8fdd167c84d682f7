/*
 * Turns each OrgMember into a row of adapter_org_member_item, inflating a row only when no
 * recycled view is offered and caching its child views in a MemberViewHolder kept in the view's
 * tag. Each bind fills the portrait, credit, real name, company title and company name, and hands
 * the whole member to the status view.
 */
package cn.norvevik.qianlong.ui.circle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvevik.qianlong.R;
import cn.norvevik.qianlong.model.OrgMember;
import cn.norvevik.qianlong.util.GenderUtils;
import cn.norvevik.qianlong.ui.view.PortraitView;
import cn.norvevik.qianlong.widget.BaseListAdapter;
import cn.norvevik.qianlong.widget.MemberStatusView;

public class OrgMemberAdapter extends BaseListAdapter<OrgMember> {
    private LayoutInflater inflater;

    public OrgMemberAdapter(Context context) {
        super(context);
        // Built once from the constructor's context and reused for every row inflation.
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MemberViewHolder holder;
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.adapter_org_member_item, parent, false);
            holder = new MemberViewHolder();
            holder.portrait = (PortraitView) convertView.findViewById(R.id.portrait);
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.honor = (TextView) convertView.findViewById(R.id.honor);
            holder.company = (TextView) convertView.findViewById(R.id.company);
            holder.status = (MemberStatusView) convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (MemberViewHolder) convertView.getTag();
        }
        
        OrgMember orgMember = getItem(position);
        // Display options come from GenderUtils, keyed on the member's gender.
        holder.portrait.setPortrait(orgMember.portrait, GenderUtils.getPortraitOptions(orgMember.gender));
        holder.portrait.setCredit(orgMember.credit);
        holder.nameView.setText(orgMember.realname);
        holder.honor.setText(orgMember.companyTitle);
        holder.company.setText(orgMember.companyName);
        // The status view gets the whole member rather than one field, so it decides what to show
        // from any of the member's values.
        holder.status.setStatus(orgMember);
        return convertView;
    }

    class MemberViewHolder {
        PortraitView portrait;
        TextView nameView;
        TextView honor;
        TextView company;
        MemberStatusView status;
    }
}
