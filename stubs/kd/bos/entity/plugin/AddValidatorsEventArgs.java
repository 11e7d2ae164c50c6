// Stand-in for the platform class kd.bos.entity.plugin.AddValidatorsEventArgs.
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
