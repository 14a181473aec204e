/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package prj.chameleon.channelapi;

public interface IAccountActionListener {
    void onAccountLogout();
}
