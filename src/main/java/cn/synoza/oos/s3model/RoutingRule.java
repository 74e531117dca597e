package cn.synoza.oos.s3model;

import com.amazonaws.services.s3.model.RoutingRuleCondition;

/**
 * A website routing rule: the condition to match and the redirect to answer with.
 */
public class RoutingRule {
    private RoutingRuleCondition condition;
    private RedirectRule redirect;

    public RoutingRuleCondition getCondition() {
        return condition;
    }

    public void setCondition(RoutingRuleCondition condition) {
        this.condition = condition;
    }

    public RedirectRule getRedirect() {
        return redirect;
    }

    public void setRedirect(RedirectRule redirect) {
        this.redirect = redirect;
    }
}
