// Stand-in for the UC game SDK: the base of a class whose @Subscribe methods receive the SDK's events.
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver {
}
