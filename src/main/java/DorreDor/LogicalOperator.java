package DorreDor;

public enum LogicalOperator {
  And, Or
}
