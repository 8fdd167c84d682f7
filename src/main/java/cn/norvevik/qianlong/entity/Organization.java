package cn.norvevik.qianlong.entity;

/**
 * Organization profile shown on page 0 of the main-feed org slider (FeedMainOrgView): the logo
 * and the first non-empty of introduction, foundedDate, legalPerson and summary.
 */
public class Organization {
    public String name;
    public String logo;
    public String introduction;
    public String foundedDate;
    public String legalPerson;
    public String summary;
}
