// Stand-in for JourneyMap's TaskController: the task controller of one mapping run; only its identity matters.
package journeymap.client.task.multi;

public class TaskController {}
